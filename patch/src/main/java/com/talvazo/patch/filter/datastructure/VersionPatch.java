/*
 * Groups a version's files by product name and keeps the prefix the files report, so that versions
 * can be compared with that prefix stripped.
 */
package com.talvazo.patch.filter.datastructure;

import com.talvazo.patch.api.PatchInfo;
import com.talvazo.patch.api.PatchNameUtils;

/**
 * 表示version
 */
class VersionPatch extends PatchBase<ProductPatch, VersionPatch> {

  /**
   * The prefix of the patches under this version, which compareTo strips from the name.
   */
  private String prefix;

  public VersionPatch(String name) {
    super(name);
  }

  @Override
  protected ProductPatch newSubPatch(String name) {
    return new ProductPatch(name);
  }

  @Override
  protected void addSubPatch(PatchInfo patchInfo) {
    String productPatchName = patchInfo.getProductPatchName();
    // Each added file overwrites the prefix, so compareTo uses the prefix of the last file added.
    prefix = patchInfo.getPrefix();
    getSubPatch(productPatchName).addSubPatch(patchInfo);
  }

  @Override
  public int compareTo(VersionPatch o) {
    return PatchNameUtils.compareVersion(PatchNameUtils.stripBESPrefix(name, prefix),
        PatchNameUtils.stripBESPrefix(o.name, o.prefix));
  }

}
