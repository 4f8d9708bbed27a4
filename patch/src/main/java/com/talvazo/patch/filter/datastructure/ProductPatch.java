/*
 * Groups files under one product within a version: files with no client patch name stay as the
 * product's own, and the others go to a client child created on first use.
 */
package com.talvazo.patch.filter.datastructure;

import com.talvazo.patch.api.PatchInfo;
import com.talvazo.patch.api.PatchNameUtils;
import com.talvazo.patch.util.StringUtils;

/**
 * 表示version->product
 */
class ProductPatch extends PatchBase<ClientPatch, ProductPatch> {

  public ProductPatch(String name) {
    super(name);
  }

  @Override
  public void addSubPatch(PatchInfo patchInfo) {
    if (StringUtils.isNullOrEmpty(patchInfo.getClientPatchName())) {
      addPatchFile(patchInfo);
      return;
    }
    getSubPatch(patchInfo.getClientPatchName()).addSubPatch(patchInfo);
  }

  @Override
  public int compareTo(ProductPatch o) {
    return PatchNameUtils.compareProductPatchName(name, o.name);
  }

  @Override
  protected ClientPatch newSubPatch(String name) {
    return new ClientPatch(name);
  }

}
