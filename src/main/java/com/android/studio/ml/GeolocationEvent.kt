package com.android.studio.ml

/** A usage event of the user's location check. (No caller reports one yet; the metrics reporter logs it.) */
class GeolocationEvent
