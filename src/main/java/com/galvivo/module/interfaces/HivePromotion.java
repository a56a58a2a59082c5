/*
 * Declares the promotion module's calls: showing promotion, news, custom content, offerwall,
 * review and exit views, fetching view, badge, banner and invitation data, and handling engagement
 * URIs, download info and news state. Most results come back through listener objects from
 * Promotion or a Kotlin function taking ResultAPI, while setEngagementReady answers directly. The
 * module names itself after this interface, so every implementation reports the same name,
 * whatever its own class is called.
 */
package com.galvivo.module.interfaces;

import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.module.HiveModule;

import org.json.JSONObject;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Written in Java so that both {@code offerwallState} and {@code getOfferwallState()} work from
 * Kotlin.
 */
public interface HivePromotion extends HiveModule {

    @Override
    default String getHiveModuleName() {
        // Uses the interface's class rather than getClass(), so a subclass or proxy still reports
        // this name.
        return HivePromotion.class.getName();
    }

    Promotion.OfferwallState getOfferwallState();

    String getAdditionalInfo();

    void setAdditionalInfo(String additionalInfo);

    void showPromotion(Promotion.PromotionViewType promotionViewType, boolean isForced, String menu,
                       Promotion.PromotionViewListener listener);

    void showNews(String menu, ArrayList<Integer> giftPidList, Promotion.PromotionViewListener listener);

    void showCustomContents(Promotion.PromotionCustomType promotionCustomType, String contentKey,
                            boolean isHiveUiActivity, Promotion.PromotionViewListener listener);

    void showOfferwall(Promotion.PromotionViewListener listener);

    void showReview(Promotion.PromotionViewListener listener);

    void showNativeReview();

    void showExit(Promotion.PromotionViewListener listener);

    void getViewInfo(Promotion.PromotionCustomType promotionCustomType, String contentKey,
                     Promotion.PromotionViewInfoListener listener);

    void getBadgeInfo(Promotion.PromotionBadgeInfoListener listener);

    void getBannerInfo(Promotion.PromotionCampaignType campaignType, Promotion.PromotionBannerType bannerType,
                       Promotion.PromotionBannerInfoListener listener);

    /**
     * String form of getBannerInfo for callers that hold the campaign and banner types as text
     * instead of enum constants.
     */
    void getBannerInfoString(String campaignType, String bannerType, Promotion.PromotionBannerInfoListener listener);

    void getAppInvitationData(Promotion.AppInvitationDataListener listener);

    void getAppInvitationData(String inviteUserInfo, Promotion.AppInvitationDataListener listener);

    void getAppInvitationSenderInfo(Promotion.AppInvitationSenderInfoListener listener);

    void showUAShare(String inviteMessage, String inviteLink, boolean isIdentifier,
                     Promotion.PromotionShareListener listener);

    void setAcquisitionAchieved();

    void setEngagementListener(Promotion.EngagementListener listener);

    /**
     * Answers with a ResultAPI at once instead of through a listener.
     */
    ResultAPI setEngagementReady(boolean bEnabled);

    boolean processUri(String uri);

    /**
     * The one-argument overload below supplies the boolean from ConfigurationImpl, so both forms
     * end up here.
     */
    void requestDownloadInfo(String authType, boolean isAgreementDetermineBaseAccount);

    /**
     * Takes the agreement base from the configuration, as the promotion login does.
     */
    default void requestDownloadInfo(String authType) {
        // The flag is read from the configuration on each call, so a change made before the call
        // takes effect.
        requestDownloadInfo(authType, ConfigurationImpl.INSTANCE.isAgreementDetermineBaseAccount());
    }

    void updatePromotionData();

    void needDialogClosed(ResultAPI resultAPI);

    /**
     * Function1 returning Unit is how a Kotlin (ResultAPI) -> Unit lambda looks from Java, so
     * Kotlin callers can pass a lambda directly.
     */
    void requestCompanion(JSONObject parameterJson, Function1<? super ResultAPI, Unit> listener);

    boolean newsV2IsShow();

    boolean newsV2ShowOfferwall();

    void newsV2Finish();
}
