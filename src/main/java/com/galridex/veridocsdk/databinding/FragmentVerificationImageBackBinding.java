package com.galridex.veridocsdk.databinding;

import android.graphics.Bitmap;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.MutableLiveData;

import com.galridex.veridocsdk.BR;
import com.galridex.veridocsdk.R;
import com.galridex.veridocsdk.ui.verification.viewmodel.VerificationViewModel;

/**
 * Data binding of fragment_verification_image_back: imageView8 shows vm.imageBack, and follows
 * that LiveData once a lifecycle owner is set.
 */
public class FragmentVerificationImageBackBinding extends ViewDataBinding {
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.imageView8, 1);
    sViewsWithIds.put(R.id.textView25, 2);
    sViewsWithIds.put(R.id.comprobacionText, 3);
  }

  @NonNull
  public final TextView comprobacionText;

  @NonNull
  public final ImageView imageView8;

  @NonNull
  public final TextView textView25;

  @Nullable
  private VerificationViewModel mVm;

  // flag 0 (0x1L): vm.imageBack
  // flag 1 (0x2L): vm
  // flag 2 (0x4L): null
  private long mDirtyFlags = 0xffffffffffffffffL;

  public FragmentVerificationImageBackBinding(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // One local field: the observed LiveData vm.imageBack.
    super(bindingComponent, root, 1);
    final Object[] bindings = mapBindings(bindingComponent, root, 4, null, sViewsWithIds);
    this.imageView8 = (ImageView) bindings[1];
    this.textView25 = (TextView) bindings[2];
    this.comprobacionText = (TextView) bindings[3];
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      mDirtyFlags = 0x4L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      return mDirtyFlags != 0;
    }
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    if (BR.vm == variableId) {
      setVm((VerificationViewModel) variable);
      return true;
    }
    return false;
  }

  public void setVm(@Nullable VerificationViewModel vm) {
    this.mVm = vm;
    synchronized (this) {
      mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(BR.vm);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    if (localFieldId == 0 && fieldId == BR._all) {
      synchronized (this) {
        mDirtyFlags |= 0x1L;
      }
      return true;
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags;
    synchronized (this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    if ((dirtyFlags & 0x7L) != 0) {
      MutableLiveData<Bitmap> vmImageBack = mVm != null ? mVm.getImageBack() : null;
      // Observed with the lifecycle owner, so a new picture marks flag 0 and rebinds.
      updateLiveDataRegistration(0, vmImageBack);
      imageView8.setImageBitmap(vmImageBack != null ? vmImageBack.getValue() : null);
    }
  }

  @NonNull
  public static FragmentVerificationImageBackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVerificationImageBackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return DataBindingUtil.inflate(inflater, R.layout.fragment_verification_image_back, root,
        attachToRoot);
  }

  @Nullable
  public static FragmentVerificationImageBackBinding bind(@NonNull View view) {
    return DataBindingUtil.bind(view);
  }
}
