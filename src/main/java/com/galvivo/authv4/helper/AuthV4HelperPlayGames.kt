/*
 * Wraps AuthV4Impl sign-in, sign-out, connect, account sync and conflict handling behind
 * AuthV4Helper listener callbacks, and forwards achievement and leaderboard calls to the
 * ProviderGooglePlayGames module when one is registered. All state lives in this singleton. There
 * is one pending sign-in listener and one pending connect listener, and each is cleared after it
 * is delivered. There is also a conflict player and provider, which connect or account sync record
 * and which switchAccount, resolveConflict and showConflict read. Those three can only report
 * AuthV4InvalidConflictInfo until a conflict has been recorded, and each successful resolution
 * clears it again.
 */
package com.galvivo.authv4.helper

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Account
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Network
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderGooglePlayGames
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle

/**
 * Kotlin object with one instance for the process, so the listener and conflict fields below are
 * shared by every caller.
 */
internal object AuthV4HelperPlayGames : AuthV4Helper {
	/**
	 * Holds the signIn caller until signInResult delivers to it once and clears it. While it is
	 * non-null, a second signIn is refused with -3 AuthV4InProgressSignIn.
	 */
	private var signInListener: AuthV4.Helper.AuthV4HelperListener? = null
	/**
	 * Same single-slot rule for connect: set by connect, then delivered and cleared by
	 * connectResult.
	 */
	private var connectListener: AuthV4.Helper.AuthV4HelperListener? = null

	/**
	 * Provider this helper works with. syncAccount maps AUTO to it, and implicitLogin signs in
	 * with it.
	 */
	internal val helperProviderType: AuthV4.ProviderType = AuthV4.ProviderType.GOOGLE_PLAY_GAMES

	/**
	 * Player on the other side of a recorded conflict. hasConflict is true exactly while this is
	 * non-null.
	 */
	private var conflictPlayerInfo: AuthV4.PlayerInfo? = null
	/**
	 * Provider whose conflict was recorded. showConflict requires it together with
	 * conflictPlayerInfo.
	 */
	private var conflictProviderType: AuthV4.ProviderType? = null
	/**
	 * Set while the conflict screen is open, so a second showConflict only logs a warning. Reset
	 * when the screen's listener fires.
	 */
	private var isInProgressConflict: Boolean = false


	/**
	 * The public syncAccount passes NONE. The Play Games account check and the auto sign-in path
	 * pass SELECT.
	 */
	internal enum class AuthV4HelperResolveMode {
		NONE, SELECT
	}

	/**
	 * Asks AuthV4Impl which account the device provider is signed in with and compares its user id
	 * with providerInfo from the current player. Matching ids return the current player unchanged.
	 * Different ids look up the player who owns the device account through getIdpUid and, when one
	 * is found, record it as the conflict player and report AuthV4ConflictPlayer. A failed check,
	 * a success without device info, or a failed lookup reaches the listener with a null player.
	 */
	private fun checkProvider(
			provider: AuthV4.ProviderType,
			providerInfo: AuthV4.ProviderInfo,
			playerInfo: AuthV4.PlayerInfo,
			listener: AuthV4.Helper.AuthV4HelperListener
	) {
		LoggerImpl.d("[AuthV4HelperPlayGames] checkProvider : $provider    \nProviderInfo: $providerInfo    \nplayerInfo: $playerInfo")
		AuthV4Impl.checkProvider(provider, object : AuthV4.AuthV4CheckProviderListener {
			override fun onDeviceProviderInfo(result: ResultAPI, deviceProviderInfo: AuthV4.ProviderInfo?) {
				when {
					result.errorCode == 0 && deviceProviderInfo != null -> when {
						providerInfo.providerUserId != deviceProviderInfo.providerUserId -> {
							// Built before the lookup, but reported only when the lookup yields a
							// player id.
							val resultApi = ResultAPI(-11, ResultAPI.Code.AuthV4ConflictPlayer)
							// Example: the current player holds user id A and the device is signed
							// in as B. getIdpUid maps B to player 42, so player 42 carrying B's
							// provider info becomes the conflict player.
							AuthV4Network.getIdpUid(playerInfo, provider,
									deviceProviderInfo.providerUserId) { api, _, conflictIdpUid ->
								if (api.isSuccess) {
									// conflictProviderType is set here and cleared again below
									// when no player id comes back.
									AuthV4HelperPlayGames.conflictProviderType = provider
									// The map is keyed by provider user id. When it has no entry
									// for the device user, no conflict player is created, the
									// conflict state is cleared and no conflict is reported.
									val playerId = conflictIdpUid[deviceProviderInfo.providerUserId]
									if (playerId != null) {
										// Shadows the outer providerInfo so the conflict player
										// carries the device account's info, not the current
										// player's.
										val providerInfo: AuthV4.ProviderInfo = deviceProviderInfo
										val conflictPlayer = createPlayer(playerId, providerInfo)
										// Recorded both in AuthV4Impl and in this helper's field,
										// so switchAccount, showConflict and resolveConflict here
										// can find it later.
										AuthV4Impl.setRecentConflictPlayerInfo(conflictPlayer)
										conflictPlayerInfo = conflictPlayer
										listener.onAuthV4Helper(resultApi, conflictPlayerInfo)
									} else {
										cleanUpConflictInfo()
										listener.onAuthV4Helper(ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, "Not conflicted."), null)
									}
								} else {
									listener.onAuthV4Helper(api, null)
								}
							}
						}
						else -> listener.onAuthV4Helper(result, playerInfo)
					}

					result.errorCode == -6 -> listener.onAuthV4Helper(result, null)

					else -> listener.onAuthV4Helper(result, null)
				}
			}
		})
	}

	/**
	 * Linear scan of the player's provider map for a key equal to providerType. Returns null for a
	 * null player or when nothing matches, and callers treat that as the provider not being
	 * connected.
	 */
	internal fun getProviderInfo(playerInfo: AuthV4.PlayerInfo?, providerType: AuthV4.ProviderType): AuthV4.ProviderInfo? {
		// ProviderType이 맞는 정보가 없을 수 있다.
		LoggerImpl.dL("[AuthV4HelperPlayGames] getProviderInfo() - $providerType\n    $playerInfo")

		if (playerInfo != null) {
			for (key in playerInfo.providerInfoData.keys) {
				if (providerType == key) {
					return playerInfo.providerInfoData[key]
				}
			}
		}

		return null
	}

	/**
	 * Builds a bare PlayerInfo holding only the id and, when given, one provider entry keyed by
	 * that info's own providerType.
	 */
	internal fun createPlayer(playerId: Long, providerInfo: AuthV4.ProviderInfo?): AuthV4.PlayerInfo {
		LoggerImpl.d("[AuthV4HelperPlayGames] createPlayer() : $playerId\n    ProviderInfo : ${providerInfo ?: "providerInfo is null"}")
		val playerInfo = AuthV4.PlayerInfo()
		playerInfo.playerId = playerId

		if (providerInfo != null) {
			playerInfo.providerInfoData[providerInfo.providerType] = providerInfo
		}

		return playerInfo
	}

	/**
	 * Reads the signed-in player from AuthV4Account. Null means nobody is signed in, which
	 * signInStatus requires before a new sign-in.
	 */
	internal fun currentPlayer(): AuthV4.PlayerInfo? {
		LoggerImpl.d("[AuthV4HelperPlayGames] currentPlayer()")
		return AuthV4Account.playerInfo
	}

	private fun hasConflict(): Boolean {
		LoggerImpl.d("[AuthV4HelperPlayGames] hasConflict()")
		return conflictPlayerInfo != null
	}

	/**
	 * True when the helper provider is in AuthV4Impl.idpList. implicitLogin goes straight to the
	 * failure result when it is not.
	 */
	private fun isSupportedHelperProviderType(): Boolean {
		return AuthV4Impl.idpList.contains(helperProviderType)
	}

	/**
	 * Routes a failed sign-in. errorCode -17 ends the pending sign-in with that result at once.
	 * Otherwise needImplicitLogin chooses between one implicit provider sign-in and the
	 * implicit-login failure. The auto sign-in path passes true and implicitLogin's own failure
	 * passes false, so at most one implicit attempt follows an auto sign-in failure.
	 */
	internal fun checkBlackListResult(result: ResultAPI, needImplicitLogin: Boolean) {
		LoggerImpl.d("[AuthV4HelperPlayGames] checkBlackListResult()")
		if (result.errorCode == -17) {
			signInResult(result, null)
		} else if (needImplicitLogin) {
			implicitLogin()
		} else {
			processImplicitLoginFailure()
		}
	}

	/**
	 * Delivers to the pending connect caller once. Clearing the slot afterwards lets the next
	 * connect proceed.
	 */
	internal fun connectResult(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
		LoggerImpl.dL("[AuthV4HelperPlayGames] connectResult() : $result\n    PlayerInfo : $playerInfo")
		connectListener?.onAuthV4Helper(result, playerInfo)
		connectListener = null
	}

	/**
	 * Delivers to the pending sign-in caller once and frees the slot. With no pending listener,
	 * the call only logs.
	 */
	internal fun signInResult(result: ResultAPI, currentPlayerInfo: AuthV4.PlayerInfo?) {
		LoggerImpl.dL("[AuthV4HelperPlayGames] signInResult() : $result\n    PlayerInfo : $currentPlayerInfo")
		signInListener?.onAuthV4Helper(result, currentPlayerInfo)
		signInListener = null
	}

	/**
	 * Success unless AuthV4 is not set up (-7, checked first) or a player is already signed in (-1
	 * AuthV4AlreadyAuthorized).
	 */
	private fun signInStatus(): ResultAPI {
		LoggerImpl.d("[AuthV4HelperPlayGames] signInStatus()")

		var result = ResultAPI()
		when {
			!AuthV4Impl.isSetup -> {
				result = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[SignIn] Need AuthV4 setup first")
				LoggerImpl.w("[AuthV4HelperPlayGames] signInStatus - [SignIn] Need AuthV4 setup first")
			}

			currentPlayer() != null ->
				result = ResultAPI(-1, ResultAPI.Code.AuthV4AlreadyAuthorized)
		}

		return result
	}

	/**
	 * Precondition for sync and for the Play Games screens: setup is checked first (-7), then a
	 * stored player from readPlayerInfo (-9 AuthV4SigninFirst). providerType is only logged.
	 */
	private fun syncAccountStatus(providerType: AuthV4.ProviderType): ResultAPI {
		LoggerImpl.d("[AuthV4HelperPlayGames] syncAccountStatus() : $providerType")
		var result = ResultAPI()
		when {
			!AuthV4Impl.isSetup -> {
				result = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized)
				LoggerImpl.w("[AuthV4HelperPlayGames] syncAccountStatus failed - Need AuthV4 setup first")
			}

			AuthV4Account.readPlayerInfo() == null -> {
				result = ResultAPI(-9, ResultAPI.Code.AuthV4SigninFirst)
				LoggerImpl.w("[AuthV4HelperPlayGames] syncAccountStatus failed - User not authorized.")
			}
		}

		if (result.isSuccess) {
			LoggerImpl.d("[AuthV4HelperPlayGames] syncAccountStatus success.")
		}

		return result
	}

	/**
	 * Gate before showing achievements or leaderboards. It fails fast on sync preconditions or
	 * when the provider is missing from idpList. If the current player already has this provider,
	 * it checks the device account through syncAccount; otherwise it connects the provider to the
	 * current player. A provider login runs first unless the module reports lastAuthenticated, and
	 * a failed login is passed straight to the listener.
	 */
	private fun checkGooglePlayGamesAccount(listener: AuthV4.Helper.AuthV4HelperListener) {
		LoggerImpl.d("[AuthV4HelperPlayGames] checkGoogleAccount()")
		val provider = AuthV4.ProviderType.GOOGLE_PLAY_GAMES

		val resultSyncAccountStatus = syncAccountStatus(provider)
		if (resultSyncAccountStatus.isFailure) {
			listener.onAuthV4Helper(resultSyncAccountStatus, null)
			return
		}

		if (!AuthV4Impl.idpList.contains(provider)) {
			val result = ResultAPI(-2, ResultAPI.Code.AuthV4GoogleNotSupported)
			listener.onAuthV4Helper(result, null)
			return
		}

		// Forwards each result and player unchanged to the caller.
		val authV4HelperListener = object : AuthV4.Helper.AuthV4HelperListener {
			override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
				listener.onAuthV4Helper(result, playerInfo)
			}
		}

		val currentPlayer = currentPlayer()
		val currentProviderInfo = getProviderInfo(currentPlayer, provider)

		if (currentProviderInfo != null) {
			// Null when no ProviderGooglePlayGames module is registered, which sends the flow to
			// the login branch.
			val helper = HiveModuleManager.getHiveModule(ProviderGooglePlayGames::class.java.name) as? ProviderGooglePlayGames
			if (helper != null && helper.lastAuthenticated()) {
				// SignIn 상태, User Info만 가져오기 위해 syncAccount 호출
				syncAccount(provider, AuthV4HelperResolveMode.SELECT, authV4HelperListener)
			} else {
				AuthV4ProviderAdapter.login(provider, object : AuthV4ProviderAdapter.ProviderLoginListener {
					override fun onProviderLoginListener(result: ResultAPI) {
						if (result.isSuccess) {
							syncAccount(provider, AuthV4HelperResolveMode.SELECT, authV4HelperListener)
						} else {
							listener.onAuthV4Helper(result, null)
						}
					}
				})
			}
		} else {
			val helper = HiveModuleManager.getHiveModule(ProviderGooglePlayGames::class.java.name) as? ProviderGooglePlayGames
			if (helper != null && helper.lastAuthenticated()) {
				// SignIn 상태, User Info만 가져오기 위해 connect 호출
				internalConnect(provider, authV4HelperListener)
			} else {
				// Google 인증 필요
				AuthV4ProviderAdapter.login(provider, object : AuthV4ProviderAdapter.ProviderLoginListener {
					override fun onProviderLoginListener(result: ResultAPI) {
						if (result.isSuccess) {
							// connect currentPlayer에 추가
							internalConnect(provider, authV4HelperListener)
						} else {
							listener.onAuthV4Helper(result, null)
						}
					}
				})
			}
		}
	}

	/**
	 * Connects providerType to the signed-in player through AuthV4Impl. Success and login cancel
	 * both return the player captured before the call. A conflict records the conflict player and
	 * provider for later switchAccount or showConflict. Any other code returns null.
	 */
	internal fun internalConnect(providerType: AuthV4.ProviderType, listener: AuthV4.Helper.AuthV4HelperListener) {
		LoggerImpl.d("[AuthV4HelperPlayGames] internalConnect() - $providerType")
		// Captured before connecting, so the callback reports the player as it was when connect
		// started.
		val currentPlayer = AuthV4Account.playerInfo

		AuthV4Impl.connect(providerType, object : AuthV4.AuthV4ConnectListener {
			override fun onAuthV4Connect(result: ResultAPI, conflictPlayer: AuthV4.PlayerInfo?) {
				LoggerImpl.d("[AuthV4HelperPlayGames] internalConnect result : $result")
				@Suppress("NON_EXHAUSTIVE_WHEN")
				when (result.code) {
					ResultAPI.Code.Success -> listener.onAuthV4Helper(result, currentPlayer)

					ResultAPI.Code.AuthV4GoogleLoginCancel -> listener.onAuthV4Helper(result, currentPlayer)

					ResultAPI.Code.AuthV4ConflictPlayer -> {
						conflictProviderType = providerType
						conflictPlayerInfo = conflictPlayer
						listener.onAuthV4Helper(result, conflictPlayerInfo)
					}

					else -> listener.onAuthV4Helper(result, null)
				}
			}
		})
	}

	/**
	 * Tries the helper provider's sign-in only while the persisted flag is still false. Success
	 * sets the flag. Any failure other than errorCode -17 goes through
	 * processImplicitLoginFailure, which sets it too. After that, later sign-ins skip the attempt
	 * and get the explicit-login failure.
	 */
	private fun implicitLogin() {
		LoggerImpl.d("[AuthV4HelperPlayGames] implicitLogin()")
		val propertyName = "authv4.implified_signed_in_ever"
		// A missing property defaults to false; toBoolean is true only for "true", ignoring case.
		val implifiedSignedInEver = Property.INSTANCE.getValue(propertyName, "false").toBoolean()
		if (isSupportedHelperProviderType() && !implifiedSignedInEver) {
			AuthV4Impl.signIn(helperProviderType, object : AuthV4.AuthV4SignInListener {
				override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
					if (result.isFailure) {
						checkBlackListResult(result, false)
					} else {
						// Stored before signInResult, so the flag is written by the time the
						// caller hears of the success.
						Property.INSTANCE.setValue(propertyName, "true")
						Property.INSTANCE.writeProperties()
						signInResult(result, playerInfo)
					}
				}
			})
		} else {
			processImplicitLoginFailure()
		}
	}

	/**
	 * Marks the implicit attempt as used and ends the pending sign-in with -9
	 * AuthV4HelperImplifiedLoginFail and a null player.
	 */
	private fun processImplicitLoginFailure() {
		LoggerImpl.d("[AuthV4HelperPlayGames] processImplicitLoginFailure()")
		val propertyName = "authv4.implified_signed_in_ever"
		Property.INSTANCE.setValue(propertyName, "true")
		Property.INSTANCE.writeProperties()
		signInResult(ResultAPI(-9, ResultAPI.Code.AuthV4HelperImplifiedLoginFail, "Need explicit login."), null)
	}

	/**
	 * Runs at most one sign-in at a time. A status failure reaches the listener directly without
	 * claiming the slot, and a null listener only logs. With auto sign-in enabled, AUTO is tried
	 * first. A success whose player has the helper provider is then checked against the device
	 * account, a success without that provider is reported as is, and a failure goes to
	 * checkBlackListResult with implicit login allowed.
	 */
	override fun signIn(listener: AuthV4.Helper.AuthV4HelperListener?) {
		LoggerImpl.d("[AuthV4HelperPlayGames] signIn()")
		val result = signInStatus()

		when {
			result.isFailure -> {
				LoggerImpl.w(result.toString())
				listener?.onAuthV4Helper(result, null)
			}

			listener == null -> LoggerImpl.w("[AuthV4HelperPlayGames] SignIn - AuthV4HelperInListener is null")

			signInListener != null -> {
				LoggerImpl.w("[AuthV4HelperPlayGames] SignIn - in progress sign-in")
				listener.onAuthV4Helper(ResultAPI(-3, ResultAPI.Code.AuthV4InProgressSignIn), null)
			}

			else -> {
				// Claimed before any asynchronous call, so an overlapping signIn finds it and is
				// refused.
				signInListener = listener

				if (AuthV4Impl.isAutoSignIn) {
					AuthV4Impl.signIn(AuthV4.ProviderType.AUTO, object : AuthV4.AuthV4SignInListener {
						override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
							if (result.isSuccess) {
								val providerInfo = getProviderInfo(playerInfo, helperProviderType)
								if (providerInfo != null) {
									// 자동 로그인이 성공했으면 Player 정보와 연결을 시도해보자
									syncAccount(AuthV4.ProviderType.AUTO, AuthV4HelperResolveMode.SELECT, object : AuthV4.Helper.AuthV4HelperListener {
										override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
											// A conflict is passed through so the caller can
											// handle it. Any other sync failure is dropped, and
											// the sign-in is reported as a plain success with the
											// current player.
											if (result.isSuccess || result.code == ResultAPI.Code.AuthV4ConflictPlayer) {
												signInResult(result, playerInfo)
											} else {
												signInResult(ResultAPI(), currentPlayer())
											}
										}
									})
								} else {
									signInResult(result, playerInfo)
								}
							} else {
								checkBlackListResult(result, true)
							}
						}
					})
				} else {
					implicitLogin()
				}
			}
		}
	}

	/**
	 * Wraps internalSignOut and always reports a null player.
	 */
	override fun signOut(listener: AuthV4.Helper.AuthV4HelperListener) {
		LoggerImpl.d("[AuthV4HelperPlayGames] signOut()")

		internalSignOut(object : AuthV4.Helper.AuthV4HelperListener {
			override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
				listener.onAuthV4Helper(result, null)
			}
		})
	}

	/**
	 * Also used after a logout code returned by the achievements or leaderboards screens.
	 */
	internal fun internalSignOut(listener: AuthV4.Helper.AuthV4HelperListener) {
		LoggerImpl.d("[AuthV4HelperPlayGames] internalSignOut()")

		AuthV4Impl.signOut(object : AuthV4.AuthV4SignOutListener {
			override fun onAuthV4SignOut(result: ResultAPI) {
				listener.onAuthV4Helper(result, null)
			}
		})
	}

	/**
	 * Passes the AuthV4Impl result through; the player is always null.
	 */
	override fun playerDelete(listener: AuthV4.Helper.AuthV4HelperListener) {
		LoggerImpl.d("[AuthV4HelperPlayGames] playerDelete()")

		AuthV4Impl.playerDelete(object : AuthV4.AuthV4SignOutListener {
			override fun onAuthV4SignOut(result: ResultAPI) {
				listener.onAuthV4Helper(result, null)
			}
		})
	}

	/**
	 * A second connect while one is pending gets -3 AuthV4InProgressSignIn at once. The first is
	 * answered through connectResult, which frees the slot.
	 */
	override fun connect(providerType: AuthV4.ProviderType, listener: AuthV4.Helper.AuthV4HelperListener) {
		LoggerImpl.d("[AuthV4HelperPlayGames] connect()")

		if (connectListener == null) {
			connectListener = listener

			internalConnect(providerType, object : AuthV4.Helper.AuthV4HelperListener {
				override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
					connectResult(result, playerInfo)
				}
			})
		} else {
			listener.onAuthV4Helper(ResultAPI(-3, ResultAPI.Code.AuthV4InProgressSignIn), null)
		}
	}

	/**
	 * Pass-through that changes no helper state, including the conflict fields.
	 */
	override fun disconnect(providerType: AuthV4.ProviderType, listener: AuthV4.Helper.AuthV4HelperListener) {
		LoggerImpl.d("[AuthV4HelperPlayGames] disconnect()")

		AuthV4Impl.disconnect(providerType, object : AuthV4.AuthV4DisconnectListener {
			override fun onAuthV4Disconnect(result: ResultAPI) {
				listener.onAuthV4Helper(result, null)
			}
		})
	}

	/**
	 * Public entry that always uses NONE.
	 */
	override fun syncAccount(providerType: AuthV4.ProviderType, listener: AuthV4.Helper.AuthV4HelperListener) {
		LoggerImpl.d("[AuthV4HelperPlayGames] syncAccount - ProvideType : $providerType")
		syncAccount(providerType, AuthV4HelperResolveMode.NONE, listener)
	}

	/**
	 * Checks the sync preconditions, maps AUTO to the helper provider, then requires the current
	 * player to hold that provider. If it does, checkProvider compares it with the device account.
	 * Otherwise it reports -2 AuthV4NotSupportedProviderType with the current player, which may be
	 * null.
	 */
	internal fun syncAccount(providerType: AuthV4.ProviderType, resolveMode: AuthV4HelperResolveMode, listener: AuthV4.Helper.AuthV4HelperListener) {
		LoggerImpl.d("[AuthV4HelperPlayGames] syncAccount - $providerType, $resolveMode")

		var result = syncAccountStatus(providerType)
		if (result.isFailure) {
			listener.onAuthV4Helper(result, null)
			return
		}

		val currentPlayer = AuthV4Account.playerInfo
		var checkProviderType = providerType

		if (providerType == AuthV4.ProviderType.AUTO) {
			checkProviderType = helperProviderType
		}

		val currentProviderInfo = getProviderInfo(currentPlayer, checkProviderType)
		if (currentProviderInfo != null && currentPlayer != null) {
			checkProvider(checkProviderType, currentProviderInfo, currentPlayer, object : AuthV4.Helper.AuthV4HelperListener {
				override fun onAuthV4Helper(result: ResultAPI, mapIdpUid: AuthV4.PlayerInfo?) {
					when (result.code) {
						ResultAPI.Code.AuthV4ConflictPlayer -> listener.onAuthV4Helper(result, mapIdpUid)
						else -> listener.onAuthV4Helper(result, mapIdpUid)
					}
				}
			})
		} else {
			result = ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType, "Connected provider not found")
			listener.onAuthV4Helper(result, currentPlayer)
		}
	}

	/**
	 * Needs a recorded conflict player and selects it through internalSwitchAccount. Without one,
	 * it reports -1 AuthV4InvalidConflictInfo.
	 */
	override fun switchAccount(listener: AuthV4.Helper.AuthV4HelperListener) {
		LoggerImpl.d("[AuthV4HelperPlayGames] switchAccount()")

		val playerId = conflictPlayerInfo?.playerId

		if (hasConflict() && playerId != null) {
			internalSwitchAccount(playerId, listener)
		} else {
			listener.onAuthV4Helper(ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, "Not conflicted."), null)
		}
	}

	/**
	 * Opens a full-screen conflict view in a HiveUiActivity launched from the most recent
	 * activity. When the view's listener fires, a success leads to resolveConflict and any other
	 * result to switchAccount, and then the activity finishes. Guest players get the view with
	 * isForce true.
	 */
	override fun showConflict(listener: AuthV4.Helper.AuthV4HelperListener) {
		LoggerImpl.d("[AuthV4HelperPlayGames] showConflict()")
		val providerType = conflictProviderType
		if (hasConflict() && providerType != null) {
			when {
				isInProgressConflict -> LoggerImpl.w("[AuthV4HelperPlayGames] showConflict is in progress.")
				else -> {
					isInProgressConflict = true
					HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {

						private lateinit var conflictView: AuthV4HelperConflictView

						private fun createDialog(activity: Activity): AuthV4HelperConflictView {
							val playerInfo = AuthV4Account.playerInfo
							// A null player counts as not a guest.
							val isForce = playerInfo?.isGuest() ?: false

							return AuthV4HelperConflictView(activity, providerType, isForce, object : AuthV4.Helper.AuthV4HelperListener {
								override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
									isInProgressConflict = false
									if (result.isSuccess) {
										resolveConflict(object : AuthV4.Helper.AuthV4HelperListener {
											override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
												listener.onAuthV4Helper(result, playerInfo)
											}
										})
									} else {
										switchAccount(object : AuthV4.Helper.AuthV4HelperListener {
											override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
												listener.onAuthV4Helper(result, playerInfo)
											}
										})
									}
									activity.finish()
								}
							})

						}

						override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
							// Recreation runs onCreate again, which builds a new conflictView.
							// onDestroy skips dismiss here because isRecreated is true.
							activity.recreate()
						}


						override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
							super.onCreate(activity, savedInstanceState)
							conflictView = createDialog(activity)
							activity.setContentView(conflictView.getView())
						}

						override fun onBackPressed(): Boolean {
							// Delegated to the view, which onCreate has already set before any
							// back press can arrive.
							return conflictView.onBackPressed()
						}

						override fun onDestroy(activity: Activity) {
							// The view is dismissed with false only when the activity ends without
							// finish being called and without being recreated.
							if (!isCalledFinish() && !isRecreated()) {  // finish 호출 없이 종료 되는 경우
								// 종료 시 예외 처리가 필요하다.
								conflictView.dismiss(false)
							}
							super.onDestroy(activity)
						}

					})
				}
			}
		} else {
			listener.onAuthV4Helper(ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, "Not conflicted."), null)
		}
	}

	/**
	 * Single-view variant. It fills player_id from the recorded conflict when the caller left it
	 * null or empty, then lets AuthV4Impl show the selection. The conflict state is cleared on
	 * every outcome, and a success is reported as -15 AuthV4PlayerChange.
	 */
	override fun showConflict(conflictData: AuthV4.Helper.ConflictSingleViewInfo, listener: AuthV4.Helper.AuthV4HelperListener) {
		LoggerImpl.dL("[AuthV4HelperPlayGames] showConflict() ConflictSingleViewInfo : $conflictData")
		LoggerImpl.dR("[AuthV4HelperPlayGames] showConflict() ConflictSingleViewInfo")
		val playerId = conflictPlayerInfo?.playerId
		if (hasConflict() && playerId != null) {
			// Example: player data with player_id "" and conflict player 42 becomes player_id 42.
			// An id the caller supplied is kept.
			if (conflictData.getPlayerData()["player_id"] == null || conflictData.getPlayerData()["player_id"] == "") {
				conflictData.getPlayerData()["player_id"] = playerId
			}
			AuthV4Impl.showConflictSelection(null, conflictData.getPlayerData(), object : AuthV4.AuthV4SignInListener {

				override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
					cleanUpConflictInfo()
					if (result.isSuccess) {
						val resultApi = ResultAPI(-15, ResultAPI.Code.AuthV4PlayerChange)
						listener.onAuthV4Helper(resultApi, playerInfo)
					} else {
						listener.onAuthV4Helper(result, playerInfo)
					}
				}
			})
		} else {
			listener.onAuthV4Helper(ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, "Not conflicted."), null)
		}
	}

	/**
	 * Conflict state is cleared only on success, so a failed selection can be tried again through
	 * switchAccount.
	 */
	private fun internalSwitchAccount(conflictPlayerId: Long, listener: AuthV4.Helper.AuthV4HelperListener) {
		LoggerImpl.d("[AuthV4HelperPlayGames] internalSwitchAccount()")
		AuthV4Impl.selectConflict(conflictPlayerId, object : AuthV4.AuthV4SignInListener {

			override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
				if (result.isSuccess) {
					cleanUpConflictInfo()
					val resultApi = ResultAPI(-15, ResultAPI.Code.AuthV4PlayerChange)
					listener.onAuthV4Helper(resultApi, playerInfo)
				} else {
					listener.onAuthV4Helper(result, null)
				}
			}
		})
	}

	/**
	 * Guarded by hasConflict alone; conflictProviderType is not required here.
	 */
	override fun resolveConflict(listener: AuthV4.Helper.AuthV4HelperListener) {
		LoggerImpl.d("[AuthV4HelperPlayGames] resolveConflict()")
		if (hasConflict()) {
			internalResolveConflict(listener)
		} else {
			listener.onAuthV4Helper(ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, "Not conflicted."), null)
		}
	}

	/**
	 * On success, clears the conflict and reports -6 AuthV4PlayerResolved with the player now
	 * signed in. On failure, the conflict stays so it can be tried again.
	 */
	private fun internalResolveConflict(listener: AuthV4.Helper.AuthV4HelperListener) {
		LoggerImpl.d("[AuthV4HelperPlayGames] internalResolveConflict()")

		AuthV4Impl.resolveConflict(object : AuthV4.AuthV4ResolveConflictListener {

			override fun onAuthV4ResolveConflict(result: ResultAPI) {
				if (result.isSuccess) {
					val resultApi = ResultAPI(-6, ResultAPI.Code.AuthV4PlayerResolved)
					cleanUpConflictInfo()
					listener.onAuthV4Helper(resultApi, currentPlayer())
				} else {
					listener.onAuthV4Helper(result, null)
				}
			}
		})
	}

	/**
	 * Resets both conflict fields. isInProgressConflict is reset separately by the conflict view's
	 * listener.
	 */
	internal fun cleanUpConflictInfo() {
		LoggerImpl.d("[AuthV4HelperPlayGames] cleanUpConflictInfo()")
		conflictPlayerInfo = null
		conflictProviderType = null
	}

	/**
	 * Checks the account first, and a failed check reaches the listener with its player. On
	 * AuthV4GoogleLogout from the screen, the helper signs out before forwarding the screen's
	 * result; the sign-out result itself is not passed on.
	 */
	override fun showAchievements(listener: AuthV4.Helper.AuthV4HelperListener?) {
		LoggerImpl.d("[AuthV4HelperPlayGames] showAchievements()")
		checkGooglePlayGamesAccount(object : AuthV4.Helper.AuthV4HelperListener {
			override fun onAuthV4Helper(result: ResultAPI, mapIdpUid: AuthV4.PlayerInfo?) {
				if (result.isSuccess) {
					val helper = HiveModuleManager.getHiveModule(ProviderGooglePlayGames::class.java.name) as? ProviderGooglePlayGames
					helper?.showAchievements { result ->
						if (result.code == ResultAPI.Code.AuthV4GoogleLogout) {
							internalSignOut(object : AuthV4.Helper.AuthV4HelperListener {
								override fun onAuthV4Helper(lastResult: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
									listener?.onAuthV4Helper(result, null)
								}
							})
						} else {
							listener?.onAuthV4Helper(result, null)
						}
					}
				} else {
					listener?.onAuthV4Helper(result, mapIdpUid)
				}
			}
		})
	}

	/**
	 * Same flow as showAchievements, but for the leaderboards screen.
	 */
	override fun showLeaderboard(listener: AuthV4.Helper.AuthV4HelperListener?) {
		LoggerImpl.d("[AuthV4HelperPlayGames] showAchievements()")
		checkGooglePlayGamesAccount(object : AuthV4.Helper.AuthV4HelperListener {
			override fun onAuthV4Helper(result: ResultAPI, mapIdpUid: AuthV4.PlayerInfo?) {
				if (result.isSuccess) {
					val helper = HiveModuleManager.getHiveModule(ProviderGooglePlayGames::class.java.name) as? ProviderGooglePlayGames
					helper?.showLeaderboards { result ->
						if (result.code == ResultAPI.Code.AuthV4GoogleLogout) {
							internalSignOut(object : AuthV4.Helper.AuthV4HelperListener {
								override fun onAuthV4Helper(lastResult: ResultAPI, mapIdpUid: AuthV4.PlayerInfo?) {
									listener?.onAuthV4Helper(result, null)
								}
							})
						} else {
							listener?.onAuthV4Helper(result, null)
						}
					}
				} else {
					listener?.onAuthV4Helper(result, mapIdpUid)
				}
			}
		})
	}

	/**
	 * With a null listener, the module call without a callback is used. Otherwise the module's
	 * result is forwarded with a null player. Nothing is sent when no module is registered.
	 */
	override fun achievementsIncrement(incrementalAchievementId: String, value: Int, listener: AuthV4.Helper.AuthV4HelperListener?) {
		LoggerImpl.d("[AuthV4HelperPlayGames] achievementsIncrement() - $incrementalAchievementId ($value)")
		if (listener == null) {
			val helper = HiveModuleManager.getHiveModule(ProviderGooglePlayGames::class.java.name) as? ProviderGooglePlayGames
			helper?.achievementsIncrement(incrementalAchievementId, value)
		} else {
			val helper = HiveModuleManager.getHiveModule(ProviderGooglePlayGames::class.java.name) as? ProviderGooglePlayGames
			helper?.achievementsIncrement(incrementalAchievementId, value) { result ->
				listener.onAuthV4Helper(result, null)
			}
		}
	}

	/**
	 * Same listener rule as achievementsIncrement: no listener means no callback is requested from
	 * the module.
	 */
	override fun achievementsReveal(achievementId: String, listener: AuthV4.Helper.AuthV4HelperListener?) {
		LoggerImpl.d("[AuthV4HelperPlayGames] achievementsReveal() - $achievementId")
		if (listener == null) {
			val helper = HiveModuleManager.getHiveModule(ProviderGooglePlayGames::class.java.name) as? ProviderGooglePlayGames
			helper?.achievementsReveal(achievementId)
		} else {
			val helper = HiveModuleManager.getHiveModule(ProviderGooglePlayGames::class.java.name) as? ProviderGooglePlayGames
			helper?.achievementsReveal(achievementId) { result ->
				listener.onAuthV4Helper(result, null)
			}
		}
	}

	/**
	 * Same listener rule as achievementsIncrement, with the module's result forwarded with a null
	 * player.
	 */
	override fun achievementsUnlock(achievementId: String, listener: AuthV4.Helper.AuthV4HelperListener?) {
		LoggerImpl.d("[AuthV4HelperPlayGames] achievementsUnlock() - $achievementId")
		if (listener == null) {
			val helper = HiveModuleManager.getHiveModule(ProviderGooglePlayGames::class.java.name) as? ProviderGooglePlayGames
			helper?.achievementsUnlock(achievementId)
		} else {
			val helper = HiveModuleManager.getHiveModule(ProviderGooglePlayGames::class.java.name) as? ProviderGooglePlayGames
			helper?.achievementsUnlock(achievementId) { result ->
				listener.onAuthV4Helper(result, null)
			}
		}
	}

	/**
	 * Same listener rule as achievementsIncrement. The score is passed to the module unchanged.
	 */
	override fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: AuthV4.Helper.AuthV4HelperListener?) {
		LoggerImpl.d("[AuthV4HelperPlayGames] leaderboardsSubmitScore() - $leaderboardId ($score)")
		if (listener == null) {
			val helper = HiveModuleManager.getHiveModule(ProviderGooglePlayGames::class.java.name) as? ProviderGooglePlayGames
			helper?.leaderboardsSubmitScore(leaderboardId, score)
		} else {
			val helper = HiveModuleManager.getHiveModule(ProviderGooglePlayGames::class.java.name) as? ProviderGooglePlayGames
			helper?.leaderboardsSubmitScore(leaderboardId, score) { result ->
				listener.onAuthV4Helper(result, null)
			}
		}
	}
}
