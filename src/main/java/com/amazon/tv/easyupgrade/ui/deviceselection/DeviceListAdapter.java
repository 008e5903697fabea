/*
 * Recycler adapter that shows one row per backup device. onCreateViewHolder inflates a row layout,
 * and onBindViewHolder fills the name, type and icon and attaches click and focus listeners. A
 * click passes the row's device to the DeviceSelectedCallback supplied by the owning page, and
 * focus changes swap the row between highlighted and plain styling. The adapter keeps the caller's
 * list itself, so the item count and bound data follow that list.
 */
package com.amazon.tv.easyupgrade.ui.deviceselection;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.tv.easyupgrade.EUTag;
import com.amazon.tv.easyupgrade.R;
import com.amazon.tv.easyupgrade.Utils;
import com.amazon.tv.easyupgrade.data.model.BackupDeviceInfo;

import java.util.List;

import lombok.NonNull;

public class DeviceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * Caches the four child views of a row so that binding does not repeat findViewById.
   */
  public final class ViewHolder extends RecyclerView.ViewHolder {

    final ImageView deviceImage;
    final TextView textViewDeviceType;
    final TextView textViewFriendlyName;
    final ImageView checkedImage;

    public ViewHolder(@NonNull View itemView) {
      super(itemView);
      if (itemView == null) {
        throw new NullPointerException("view");
      }

      textViewFriendlyName = itemView.findViewById(R.id.friendly_name);
      textViewDeviceType = itemView.findViewById(R.id.device_type);
      deviceImage = itemView.findViewById(R.id.device_image);
      checkedImage = itemView.findViewById(R.id.device_checked);
    }
  }

  interface DeviceSelectedCallback {
    void onDeviceSelected(@NonNull BackupDeviceInfo backupDeviceInfo);
  }

  private static final String TAG =
      Utils.getSafeTag(DeviceListAdapter.class.getSimpleName(), EUTag.RESTORE);

  /**
   * Held by reference, not copied; positions passed to binding and clicks index straight into it.
   */
  final List<BackupDeviceInfo> mBackupDeviceInfos;
  final Context mContext;
  final DeviceSelectedCallback mDeviceSelectedCallback;

  public DeviceListAdapter(@NonNull Context context,
      @NonNull List<BackupDeviceInfo> backupDeviceInfos,
      @NonNull DeviceSelectedCallback deviceSelectedCallback) {
    if (context == null) {
      throw new NullPointerException("context");
    }
    if (backupDeviceInfos == null) {
      throw new NullPointerException("backupDeviceInfos");
    }
    mContext = context;
    mBackupDeviceInfos = backupDeviceInfos;
    mDeviceSelectedCallback = deviceSelectedCallback;
  }

  @Override
  public final int getItemCount() {
    return mBackupDeviceInfos.size();
  }

  /**
   * Get icon image resource id for the given iconFamily
   * @param iconFamily identifier of icon family
   * @return icon family resource id
   */
  private static @DrawableRes int getDeviceIcon(@NonNull String iconFamily) {
    // A device whose icon family is null makes binding throw here.
    if (iconFamily == null) {
      throw new NullPointerException("iconFamily");
    }
    // Linear, case-sensitive match on the enum's value: "Stick" yields the stick drawable, while
    // "stick" or any unknown name falls through to the default.
    for (DeviceIcon family : DeviceIcon.values()) {
      if (family.value.equals(iconFamily)) {
        return family.iconId;
      }
    }
    return DeviceIcon.ICON_FAMILY_DEFAULT.iconId;
  }

  @Override
  public final ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }

    // attachToRoot is false because RecyclerView attaches the row itself.
    View view = LayoutInflater.from(parent.getContext()).
        inflate(R.layout.fragment_device, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    // The cast assumes every holder was created by this adapter's onCreateViewHolder.
    final ViewHolder viewHolder = (ViewHolder) holder;
    if (viewHolder == null) {
      throw new NullPointerException("viewHolder");
    }
    // Debug logging only runs when the tag is loggable at DEBUG, which avoids building the string
    // otherwise.
    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, "onBind Viewholder, position = " + position);
    }

    // Each position must exist in the list, otherwise get throws IndexOutOfBoundsException.
    viewHolder.textViewFriendlyName.setText(mBackupDeviceInfos.get(position).friendlyName);
    viewHolder.textViewDeviceType.setText(mBackupDeviceInfos.get(position).deviceStreetName);
    viewHolder
        .deviceImage
        .setImageResource(getDeviceIcon(mBackupDeviceInfos.get(position).iconFamily));

    // Listeners are replaced on every bind, so a recycled holder never keeps a previous row's
    // handler.
    viewHolder.itemView.setOnClickListener(new View.OnClickListener(){
      @Override
      public final void onClick(@NonNull View view){
        if (view == null) {
          throw new NullPointerException("view");
        }
        // Reads the holder's position at click time rather than the bound position, which can go
        // stale after items move.
        mDeviceSelectedCallback.onDeviceSelected(
            mBackupDeviceInfos.get(viewHolder.getAdapterPosition()));
      }
    });

    viewHolder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public final void onFocusChange(@NonNull View v, boolean hasFocus) {
        if (v == null) {
          throw new NullPointerException("view");
        }
        // A focused row gets the focus color on its icon and both texts, plus the check mark and a
        // focused background; the friendly name is also set selected.
        if (hasFocus) {
          int focusColor= ContextCompat.getColor(mContext, R.color.focus);
          viewHolder.deviceImage.setImageTintList(ColorStateList.valueOf(focusColor));
          viewHolder.textViewFriendlyName.setTextColor(mContext.getResources().getColor(R.color.focus));
          viewHolder.textViewFriendlyName.setSelected(true);
          viewHolder.textViewDeviceType.setTextColor(mContext.getResources().getColor(R.color.focus));
          viewHolder.checkedImage.setVisibility(View.VISIBLE);
          viewHolder.itemView.setBackground(mContext.getResources().getDrawable(R.drawable.list_focused, null));
        } else {
          viewHolder.textViewFriendlyName.setTextColor(mContext.getResources().getColor(R.color.title_text));
          viewHolder.textViewFriendlyName.setSelected(false);
          viewHolder.textViewDeviceType.setTextColor(mContext.getResources().getColor(R.color.title_text));
          ImageViewCompat.setImageTintList(viewHolder.deviceImage, null);
          viewHolder.checkedImage.setVisibility(View.GONE);
          viewHolder.itemView.setBackgroundResource(0);
        }
      }
    });


  }
}
