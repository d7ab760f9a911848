// Stand-in for the ad SDK's download policies (com.adesk.adsdk).
package com.adesk.adsdk.config

object JDownloadPolicy {
    const val POLICY_DEFAULT = 0
}
