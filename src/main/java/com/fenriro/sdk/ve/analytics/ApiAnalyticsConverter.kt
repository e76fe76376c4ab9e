/*
 * Reuses the base analytics conversion unchanged, supplying only the aspects provider.
 */
package com.fenriro.sdk.ve.analytics

import com.fenriro.sdk.ve.data.aspect.AspectsProvider

class ApiAnalyticsConverter(aspectsProvider: AspectsProvider) :
    BaseAnalyticsConverter(aspectsProvider)
