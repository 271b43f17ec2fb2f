package com.galridex.veridocsdk.databinding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.galridex.veridocsdk.BR;
import com.galridex.veridocsdk.R;
import com.galridex.veridocsdk.ui.verification.viewmodel.VerificationViewModel;

/**
 * Data binding of fragment_id_upload, with the variable vm. The layout binds no expression of vm:
 * the picture is shown by the child fragment placed in frameLayout.
 */
public class FragmentIdUploadBinding extends ViewDataBinding {
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.textView21, 1);
    sViewsWithIds.put(R.id.view1, 2);
    sViewsWithIds.put(R.id.view2, 3);
    sViewsWithIds.put(R.id.textView22, 4);
    sViewsWithIds.put(R.id.frameLayout, 5);
    sViewsWithIds.put(R.id.retryButton, 6);
    sViewsWithIds.put(R.id.nextButton, 7);
  }

  @NonNull
  public final FrameLayout frameLayout;

  @NonNull
  public final Button nextButton;

  @NonNull
  public final Button retryButton;

  @NonNull
  public final TextView textView21;

  @NonNull
  public final TextView textView22;

  @NonNull
  public final View view1;

  @NonNull
  public final View view2;

  @Nullable
  private VerificationViewModel mVm;

  // flag 0 (0x1L): vm
  // flag 1 (0x2L): null
  private long mDirtyFlags = 0xffffffffffffffffL;

  public FragmentIdUploadBinding(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    super(bindingComponent, root, 0);
    // Index 0 is the root, found by its layout tag; the others come from sViewsWithIds.
    final Object[] bindings = mapBindings(bindingComponent, root, 8, null, sViewsWithIds);
    this.textView21 = (TextView) bindings[1];
    this.view1 = (View) bindings[2];
    this.view2 = (View) bindings[3];
    this.textView22 = (TextView) bindings[4];
    this.frameLayout = (FrameLayout) bindings[5];
    this.retryButton = (Button) bindings[6];
    this.nextButton = (Button) bindings[7];
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      mDirtyFlags = 0x2L;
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
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(BR.vm);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized (this) {
      mDirtyFlags = 0;
    }
  }

  @NonNull
  public static FragmentIdUploadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentIdUploadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return DataBindingUtil.inflate(inflater, R.layout.fragment_id_upload, root, attachToRoot);
  }

  @Nullable
  public static FragmentIdUploadBinding bind(@NonNull View view) {
    return DataBindingUtil.bind(view);
  }
}
