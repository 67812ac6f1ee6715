// Stand-in for the mediation SDK's ad types (the SDK is the maker's own, not to be had): see README.md.
package com.cleversolutions.ads

enum class AdType { Banner, Interstitial, Rewarded }
