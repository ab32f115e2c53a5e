package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.billingclient.api.d;
import com.android.billingclient.api.t;
import com.android.billingclient.api.w;

import hr.zalritro.arthur.common.inapp.BillingManager;
import hr.zalritro.arthur.host.ShadowNatives;
import hr.zalritro.arthur.host.ShadowNatives.InfoResult;
import hr.zalritro.arthur.host.ShadowNatives.PaymentResult;
import hr.zalritro.arthur.host.Start;

import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private static final String JSON = "{\"productId\":\"silver\",\"purchaseToken\":\"tok\"}";
    private static final String SIG = Base64.getEncoder().encodeToString(new byte[] {1, 2, 3, (byte) 0xfe});
    /**
     * The engine gets purchase data as Base64 of the JSON, then "&", then Base64 of the signature.
     * The four signature bytes encode to "AQID/g==".
     */
    private static final String DATA = b64(JSON.getBytes()) + "&" + b64(new byte[] {1, 2, 3, (byte) 0xfe});

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PaymentResult failed(String id, String why) {
        // A failed payment carries the text "null" as data and "Google" as provider.
        return new PaymentResult(false, id, "null", why, "Google");
    }

    /** Starts the app with the Play Store (of the version billing needs) installed, or without it. */
    private static BillingManager start(boolean store) {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted in every case, so only the installed store decides which path
        // is taken.
        shadowOf(app).grantPermissions("com.android.vending.BILLING");
        if (store) {
            PackageInfo vending = new PackageInfo();
            vending.packageName = "com.android.vending";
            vending.versionCode = 3002300;
            shadowOf(app.getPackageManager()).installPackage(vending);
        }
        Start.launch();
        idle();
        return BillingManager.instance();
    }

    private static int pay(BillingManager bm, String id) {
        // All arguments except the product id are fixed. The return value comes at once; the
        // result arrives only after idling.
        return bm.pay(1, id, "name", "desc", "EUR", "sig", "data", 1.99, 0, 0);
    }

    @After
    public void tearDown() {
        d.reset();
    }

    @Test
    public void purchasesInfosAndRestoreReachTheEngine() {
        d.addProduct(new w("gold", "inapp", 1990000, "1,99 €"));
        d.addPurchase(new t("silver", JSON, SIG));
        BillingManager bm = start(true);
        assertEquals(1, bm.supportedTypes());

        // The user cancels "gold". "silver" is already owned and comes back as restored with DATA.
        assertEquals(0, pay(bm, "gold"));
        idle();
        pay(bm, "silver");
        idle();
        assertEquals(List.of(failed("gold", "Purchase failed: User canceled"),
                new PaymentResult(true, "silver", DATA, "restored", "Google")), ShadowNatives.paymentResults);

        bm.queuePurchaseInfo("gold");
        bm.queuePurchaseInfo("bronze");
        // Only the queued ids are asked for; the unknown "bronze" fails with no price.
        assertEquals(1, bm.requestPurchaseInfos());
        idle();
        // The 1990000 given with "gold" arrives as 1.99, one millionth of it.
        assertEquals(List.of(new InfoResult(true, "gold", null, null, "1,99 €", 1.99, "Google"),
                new InfoResult(false, "bronze", null, null, null, 0, "Google")), ShadowNatives.infoResults);

        ShadowNatives.paymentResults.clear();
        // Without a signature the data is the Base64 of "{}" alone, "e30=", with no "&" part.
        d.addPurchase(new t("bronze", "{}", null));
        bm.restoreTransactions();
        idle();
        assertEquals(List.of(new PaymentResult(true, "silver", DATA, "restored", "Google"),
                new PaymentResult(true, "bronze", b64("{}".getBytes()), "restored", "Google")), ShadowNatives.paymentResults);
        // One restore reports its end once, after all its purchases.
        assertEquals(1, ShadowNatives.restoresFinished);
    }

    @Test
    public void withoutThePlayStorePayFailsAtOnceAndInfosAreAvailable() {
        BillingManager bm = start(false);
        // Without the store, pay answers at once and echoes the data and sig arguments in its
        // result. Infos succeed with no price or provider.
        assertEquals(2, bm.supportedTypes());
        assertEquals(0, pay(bm, "gold"));
        assertEquals(1, bm.queuePurchaseInfo("gold"));
        assertEquals(0, bm.requestPurchaseInfos());
        assertEquals(List.of(new PaymentResult(false, "gold", "null", "data", "sig")), ShadowNatives.paymentResults);
        assertEquals(List.of(new InfoResult(true, "gold", null, null, null, 0, null)), ShadowNatives.infoResults);
    }

    @Test
    public void aFailedSetupIsReportedOnEachPath() {
        // A failed setup fails each pending call: the payment and both infos. The restore still
        // finishes once.
        d.setSetupResponse(3);
        BillingManager bm = start(true);
        pay(bm, "gold");
        bm.queuePurchaseInfo("gold");
        bm.queuePurchaseInfo("bronze");
        bm.requestPurchaseInfos();
        bm.restoreTransactions();
        idle();
        String why = "PlayStore error: Billing API version is not supported for the type requested";
        assertEquals(List.of(failed("gold", why)), ShadowNatives.paymentResults);
        assertEquals(2, ShadowNatives.infoResults.stream().filter(i -> !i.succeeded()).count());
        assertEquals(1, ShadowNatives.restoresFinished);
    }
}
