/* Stand-in for the mobile ads SDK's MediationConfiguration; the mediation host is not served here. */
package com.google.android.gms.ads.mediation;

public class MediationConfiguration {
}
