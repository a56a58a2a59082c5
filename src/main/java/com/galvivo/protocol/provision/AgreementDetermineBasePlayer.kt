package com.galvivo.protocol.provision

import com.galvivo.protocol.UrlManager

/**
 * The agreements of a signed-in player when the base account decides them; answered like [GetAgreement].
 */
internal class AgreementDetermineBasePlayer : GetAgreement() {
    override fun url() = UrlManager.Provision.agreementDetermineBasePlayer
}
