package com.talvazo.patch.filter.datastructure;

import com.talvazo.patch.api.PatchInfo;
import com.talvazo.patch.api.PatchNameUtils;

/**
 * 表示version
 */
class VersionPatch extends PatchBase<ProductPatch, VersionPatch> {

  public VersionPatch(String name) {
    super(name);
  }

  @Override
  protected ProductPatch newSubPatch(String name) {
    return new ProductPatch(name);
  }

  /**
   * Every file goes down to a product keyed by its product patch name, with no empty check; the
   * version itself holds no files.
   */
  @Override
  protected void addSubPatch(PatchInfo patchInfo) {
    String productPatchName = patchInfo.getProductPatchName();
    getSubPatch(productPatchName).addSubPatch(patchInfo);
  }

  @Override
  public int compareTo(VersionPatch o) {
    return PatchNameUtils.compareVersion(name, o.name);
  }

}
