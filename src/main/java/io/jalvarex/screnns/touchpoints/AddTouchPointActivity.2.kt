package io.jalvarex.screnns.touchpoints

/**
 * Intent extra key for the touch point id; the add action starts the screen without it.
 */
const val EXTRA_SELECTED_TOUCH_POINT_ID = "EXTRA_SELECTED_TOUCH_POINT_ID"
