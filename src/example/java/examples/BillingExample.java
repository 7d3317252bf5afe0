/*
 * Builds a BillingService with a listener that prints each purchase event, then exercises it step
 * by step. It queries product details twice, launches a purchase of the first product found, marks
 * an id as owned locally, polls purchases for a while and opens a subscription-management page.
 * After each asynchronous call, idle() runs the work queued on the main looper so its callbacks
 * print before the next step. The first product from the detail queries is passed to the purchase
 * step through a one-element array.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.garsavik.google.billing.service.BillingService;
import com.garsavik.google.billing.service.BillingServiceBuilder;
import com.garsavik.google.billing.service.ProductDetailsListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The app's part: sets up billing and uses it, printing what comes back. The billing client is the
 * stand-in in stubs/, which answers every purchase unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The public half of a freshly generated RSA pair, in its standard encoded form, as Base64
        // without line breaks; the private half is dropped.
        String publicKey = Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        final BillingService service = new BillingServiceBuilder(activity, publicKey)
                .withListener(new BillingService.OnPurchasedUpdateListener() {
                    @Override
                    public void onAcknowledgePurchaseSuccess(Purchase purchase) {
                        System.out.println("purchase acknowledged: " + purchase.getProducts());
                    }

                    @Override
                    public void onProductDetails(List<ProductDetails> productDetails) {
                        System.out.println("product details: " + productDetails);
                    }

                    @Override
                    public void onCancel() {
                        System.out.println("purchase cancelled (unpaid)");
                    }

                    @Override
                    public void queryPurchasesAsync(String productType) {
                        System.out.println("no owned purchases of type " + productType);
                    }
                }).build();

        // A one-element array lets the anonymous listener store a value, because captured locals
        // must be effectively final.
        final ProductDetails[] first = new ProductDetails[1];
        ProductDetailsListener printDetails = new ProductDetailsListener() {
            @Override
            public void onSuccess(List<ProductDetails> productDetails) {
                for (ProductDetails details : productDetails) {
                    System.out.println("details: " + details.getProductId() + " " + details.getTitle() + " "
                            + details.getOneTimePurchaseOfferDetails().getFormattedPrice());
                }
                // Only the first successful reply fills the slot, so the unknown-id query below
                // cannot replace the product chosen here.
                if (first[0] == null) {
                    first[0] = productDetails.get(0);
                }
            }

            @Override
            public void failed(int code, String msg) {
                System.out.println("details failed: " + code + " " + msg);
            }
        };
        service.queryProductDetails(Arrays.asList("coins_100", "remove_ads"), "inapp", printDetails);
        idle();
        // Reuses the same listener with an id expected not to exist, which shows how an unknown
        // product is reported.
        service.queryProductDetails(Arrays.asList("no_such_id"), "inapp", printDetails);
        idle();

        System.out.println("launching purchase of " + first[0].getProductId());
        service.launchBilling(activity, first[0], null);
        idle();

        // Records remove_ads as owned on the device; the next line reads that local record back.
        service.updatePidSuccessByLocal(Arrays.asList("remove_ads"));
        System.out.println("locally owned ids: " + service.inAppPidIsSuccessByLocal());

        System.out.println("polling purchases every 10 s");
        service.startAutoQueryPurchases(10, "inapp");
        // 15 s of looper time covers one full 10 s polling period before polling is cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        service.cancelAutoQueryPurchases();
        System.out.println("polling cancelled");

        service.cancelSubscribe(activity, "https://play.google.com/store/account/subscriptions?sku=vip_monthly");
        // The started intent is recorded on the activity's shadow, and its data string shows the
        // URL that was opened.
        System.out.println("opened: " + shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Runs the tasks already due on the main looper without advancing its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
