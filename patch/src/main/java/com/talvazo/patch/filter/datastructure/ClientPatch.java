/*
 * Holds the files filed under one client name within a product. Files with no temp patch name stay
 * here as the client's own files; the rest go down to a temp child, keyed by that name and created
 * on first use.
 */
package com.talvazo.patch.filter.datastructure;

import com.talvazo.patch.api.PatchInfo;
import com.talvazo.patch.api.PatchNameUtils;
import com.talvazo.patch.util.StringUtils;

/**
 * 表示version->product->client->[client_temp]
 */
class ClientPatch extends PatchBase<ClientTempPatch, ClientPatch> {

  public ClientPatch(String name) {
    super(name);
  }

  @Override
  public void addSubPatch(PatchInfo patchInfo) {
    if (StringUtils.isNullOrEmpty(patchInfo.getTempPatchName())) {
      addPatchFile(patchInfo);
      return;
    }
    getSubPatch(patchInfo.getTempPatchName())
        .addSubPatch(patchInfo);
  }

  @Override
  protected ClientTempPatch newSubPatch(String name) {
    return new ClientTempPatch(name);
  }

  @Override
  public int compareTo(ClientPatch o) {
    return PatchNameUtils.compareClientPatchName(name, o.name);
  }

}
