/*
 * Declares the in-app purchase module's contract, looked up under the HiveIapV4 class name. Most
 * calls report through IAPV4 listener types. The void variants of purchase, restore and
 * transaction finish serve refund repayment, and voidPurchase adds the refund index of the item
 * repaid. getSelectedMarket, getAccountUuid and getMarketSDKVersion answer directly.
 */
package com.galvivo.module.interfaces;

import com.galvivo.IAPV4;
import com.galvivo.module.HiveModule;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Written in Java so that both {@code selectedMarket} and {@code getSelectedMarket()} work from
 * Kotlin.
 */
public interface HiveIapV4 extends HiveModule {

    @Override
    default String getHiveModuleName() {
        return HiveIapV4.class.getName();
    }

    void marketConnect(IAPV4.IAPV4MarketInfoListener listener);

    void getProductInfo(IAPV4.IAPV4ProductInfoListener listener);

    void getSubscriptionProductInfo(IAPV4.IAPV4ProductInfoListener listener);

    void getMarketProductInfo(ArrayList<String> marketPidList, IAPV4.IAPV4ProductInfoListener listener);

    void purchase(String marketPid, String iapPayload, int quantity, IAPV4.IAPV4PurchaseListener listener);

    void purchaseSubscription(IAPV4.IAPV4PurchaseParam param, IAPV4.IAPV4PurchaseListener listener);

    /**
     * RepaymentImpl calls this with quantity 1, a null payload and the item's refundIndex, and
     * follows a success with voidTransactionFinish.
     */
    void voidPurchase(String marketPid, String iapPayload, int quantity, int refundIndex,
                      IAPV4.IAPV4PurchaseListener listener);

    void restore(IAPV4.IAPV4RestoreListener listener);

    void restoreSubscription(IAPV4.IAPV4RestoreListener listener);

    void voidRestore(IAPV4.IAPV4RestoreListener listener);

    void transactionFinish(String marketPid, IAPV4.IAPV4TransactionFinishListener listener);

    void voidTransactionFinish(String marketPid, IAPV4.IAPV4TransactionFinishListener listener);

    /**
     * Finishes several products in one call, reporting to a multi-finish listener.
     */
    void transactionMultiFinish(ArrayList<String> marketPidList, IAPV4.IAPV4TransactionMultiFinishListener listener);

    void showMarketSelection(IAPV4.IAPV4MarketInfoListener listener);

    void getBalanceInfo(IAPV4.IAPV4BalanceInfoListener listener);

    void showCharge(IAPV4.IAPV4BalanceInfoListener listener);

    void checkPromotePurchase(IAPV4.IAPV4CheckPromotePurchaseListener listener);

    void setPromotePurchaseMarketPid(String marketPID);

    IAPV4.IAPV4Type getSelectedMarket();

    String getAccountUuid();

    /**
     * The listener, if given, receives the result code of the in-app message.
     */
    void showInAppMessages(int categoryId, Function1<? super Integer, Unit> listener);

    /**
     * Takes the market type and an sdkType string and returns that market's SDK version string.
     */
    String getMarketSDKVersion(IAPV4.IAPV4Type type, String sdkType);
}
