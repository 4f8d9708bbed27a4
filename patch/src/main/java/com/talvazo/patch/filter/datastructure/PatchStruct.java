/*
 * Root of the patch tree: add routes each PatchInfo to a child keyed by its version, creating that
 * child on first use, and the child passes it further down by product, client and temp names.
 */
package com.talvazo.patch.filter.datastructure;

import com.talvazo.patch.api.PatchInfo;

/**
 * 补丁文件的树形数据结构，version为最外层，其后根据目录形成一层一层的树形结构
 * 该数据结构用于合并补丁，可以选择合并所有补丁或仅合并最高版本
 * */
public class PatchStruct extends PatchBase<VersionPatch, PatchStruct> {

  public PatchStruct(String name) {
    super(name);
  }

  /**
   * 增加一个补丁文件对象，并根据其名字组装对应的树形结构
   * 
   * @param patchInfo 补丁文件对象
   * */
  public void add(PatchInfo patchInfo) {
    addSubPatch(patchInfo);
  }

  @Override
  protected VersionPatch newSubPatch(String name) {
    return new VersionPatch(name);
  }

  @Override
  protected void addSubPatch(PatchInfo patchInfo) {
    String version = patchInfo.getVersion();
    getSubPatch(version).addSubPatch(patchInfo);
  }

  @Override
  public int compareTo(PatchStruct o) {
    return 0;
  }

}
