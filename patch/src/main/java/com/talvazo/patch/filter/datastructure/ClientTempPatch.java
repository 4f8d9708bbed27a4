/*
 * Leaf of the patch tree: every PatchInfo handed to it is stored under its file name, so a later
 * file with the same name replaces the earlier one but keeps the first one's position.
 */
package com.talvazo.patch.filter.datastructure;

import com.talvazo.patch.api.PatchInfo;
import com.talvazo.patch.api.PatchNameUtils;

import java.util.Map;

/**
 * 表示version->product->client-><client_temp>   /service_pack_temp
 */
class ClientTempPatch extends PatchBase<PatchBase, ClientTempPatch> {

  public ClientTempPatch(String name) {
    super(name);
  }

  @Override
  public void addSubPatch(PatchInfo patchInfo) {
    addPatchFile(patchInfo);
  }

  @Override
  protected PatchBase newSubPatch(String name) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected Map getSubPatches() {
    throw new UnsupportedOperationException();
  }

  @Override
  protected PatchBase getSubPatch(String name) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int compareTo(ClientTempPatch o) {
    return PatchNameUtils.compareTempPatchName(name, o.name);
  }

}
