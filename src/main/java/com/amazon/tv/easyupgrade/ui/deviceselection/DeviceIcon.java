/*
 * Maps device icon family names to drawables; Soundbar, FTVE and Default all share the generic TV
 * image, and the lookup by name lives in DeviceListAdapter.
 */
package com.amazon.tv.easyupgrade.ui.deviceselection;

import com.amazon.tv.easyupgrade.R;

public enum DeviceIcon {
  ICON_FAMILY_BOX("Box", R.drawable.fire_box),
  ICON_FAMILY_STICK("Stick", R.drawable.fire_stick),
  ICON_FAMILY_CUBE("Cube", R.drawable.fire_cube),
  ICON_FAMILY_SOUNDBAR("Soundbar", R.drawable.fire_tv),
  ICON_FAMILY_FTVE("FTVE", R.drawable.fire_tv),
  ICON_FAMILY_DEFAULT("Default", R.drawable.fire_tv);

  final int iconId;
  final String value;

  private DeviceIcon(String value, int resId) {
    this.value = value;
    this.iconId = resId;
  }

}
