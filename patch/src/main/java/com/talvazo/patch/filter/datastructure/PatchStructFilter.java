/*
 * Builds one PatchStruct from every PatchInfo given to filter; filter does not forward it, so
 * merge must run after all files are fed in. merge walks the tree from versions down to temp
 * patches and returns the flat list of files to apply. With patchCompare true, each version gives
 * only its highest product, and each client gives either its own files or its highest temp patch;
 * with patchCompare false, every file is kept.
 */
package com.talvazo.patch.filter.datastructure;

import com.talvazo.patch.api.PatchInfo;
import com.talvazo.patch.filter.FilterBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 补丁合并Filter
 * */

public class PatchStructFilter extends FilterBase {
  private PatchStruct patchStruct = new PatchStruct(null);

  /**
   * 是否只合并最高版本的补丁（false 时合并所有补丁）
   * 
   * */
  private boolean patchCompare = true;

  /**
   * 设置是否比较
   * 
   * @param patchCompare 比较的boolean值
   **/
  public void setPatchCompare(boolean patchCompare) {
    this.patchCompare = patchCompare;
  }

  @Override
  public void filter(PatchInfo patchInfo) {
    this.patchStruct.add(patchInfo);
  }

  /**
   * 合并补丁文件
   * 
   * @return 合并后的补丁文件对象(补丁对象)
   * */
  public List<PatchInfo> merge() {
    return merge(this.patchStruct);
  }

  protected List<PatchInfo> merge(PatchStruct patchStruct) {
    List<VersionPatch> versionPatches = patchStruct.getSubPatchList();
    List<PatchInfo> result = new ArrayList<PatchInfo>();
    if (versionPatches.size() <= 0) {
      return result;
    }
    // getSubPatchList returns versions newest first, so files from higher versions come earlier in
    // the result.
    for (VersionPatch versionPatch : versionPatches) {
      merge(versionPatch, result);
    }
    return result;
  }

  protected void merge(VersionPatch versionPatch, List<PatchInfo> result) {
    List<ProductPatch> productPatches = versionPatch.getSubPatchList();
    if (productPatches.size() <= 0) {
      return;
    }
    // The size check above makes iter.next() safe. The loop keeps the product that compareTo ranks
    // highest, and only that product is merged.
    if (patchCompare) {
      Iterator<ProductPatch> iter = productPatches.iterator();
      ProductPatch maxProduct = iter.next();
      while (iter.hasNext()) {
        ProductPatch tempProduct = iter.next();
        if (tempProduct.compareTo(maxProduct) > 0) {
          maxProduct = tempProduct;
        }
      }
      merge(maxProduct, result);
    } else {
      for (ProductPatch productPatch : productPatches) {
        merge(productPatch, result);
      }
    }
  }

  /**
   * Client files are appended in descending client order, before the product's own files.
   */
  protected void merge(ProductPatch productPatch, List<PatchInfo> result) {
    List<ClientPatch> clientPatches = productPatch.getSubPatchList();
    for (int i = 0, length = clientPatches.size(); i < length; i++) {
      merge(clientPatches.get(i), result);
    }
    if (productPatch.getPatchInfos() != null
        && productPatch.getPatchInfos().size() > 0) {
      result.addAll(productPatch.getPatchInfos());
    }
  }

  /**
   * A client's own files take precedence: if there are any, compare mode adds them and skips the
   * temp patches. Without them, compare mode adds only the highest temp patch's files, and the
   * other mode also adds every temp patch's files after the client's own.
   */
  protected void merge(ClientPatch clientPatch, List<PatchInfo> result) {
    if (clientPatch.getPatchInfos() != null
        && !clientPatch.getPatchInfos().isEmpty()) {
      result.addAll(clientPatch.getPatchInfos());
      if (patchCompare) {
        return;
      }
    }
    List<ClientTempPatch> clientTempPatches = clientPatch.getSubPatchList();
    if (clientTempPatches != null && !clientTempPatches.isEmpty()) {
      if (!patchCompare) {
        for (ClientTempPatch patch : clientTempPatches) {
          result.addAll(patch.getPatchInfos());
        }
      } else {
        Iterator<ClientTempPatch> iter = clientTempPatches.iterator();
        ClientTempPatch maxClientTempPatch = iter.next();
        while (iter.hasNext()) {
          ClientTempPatch tempPatch = iter.next();
          if (tempPatch.compareTo(maxClientTempPatch) > 0) {
            maxClientTempPatch = tempPatch;
          }
        }
        result.addAll(maxClientTempPatch.getPatchInfos());
      }
    }
  }
}
