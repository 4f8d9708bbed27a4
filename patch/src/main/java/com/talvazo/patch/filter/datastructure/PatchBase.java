package com.talvazo.patch.filter.datastructure;

import com.talvazo.patch.api.PatchInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 基础类
 * @param <T> 下一层对象（子类）
 * @param <K> 本类
 * */
abstract class PatchBase<T extends PatchBase, K extends PatchBase>
    implements Comparable<K> {
  /**
   * Created lazily by getSubPatches; the leaf level never creates it.
   */
  private Map<String, T> subPatchesMap;

  /**
   * Keyed by file name: a later file with the same name replaces the earlier one but keeps its
   * position.
   */
  private Map<String, PatchInfo> patchInfos = new LinkedHashMap<String, PatchInfo>();

  /**
   * 名字
   **/
  protected String name;

  /**
   * 构造函数
   * 
   * @param name 名字
   * */
  public PatchBase(String name) {
    super();
    this.name = name;
  }

  /**
   * 添加新的子patch对象
   **/
  protected abstract void addSubPatch(PatchInfo patchInfo);

  /**
   * 增加PatchInfo 对象
   * 
   * @param patchInfo patchFile对象
   * */
  protected void addPatchFile(PatchInfo patchInfo) {
    patchInfos.put(patchInfo.getName(), patchInfo);
  }

  /**
   * 获取PatchInfos 对象
   * 
   * @return PatchInfos List
   * */
  protected List<PatchInfo> getPatchInfos() {
    // Returns a new list, so callers may change it without touching this node.
    List<PatchInfo> result = new ArrayList<PatchInfo>();
    result.addAll(patchInfos.values());
    return result;
  }

  /**
   * 获取所有子patch对象, 并按名字倒序 (最新的排前面)
   * 
   * @return 子patch对象 List
   * */
  protected List<T> getSubPatchList() {
    // Sorts ascending by compareTo, then reverses, so the highest name comes first.
    List<T> result = new ArrayList<T>();
    result.addAll(getSubPatches().values());
    // 按名字排序
    Collections.sort(result);
    Collections.reverse(result);
    return result;
  }

  /**
   * 获取所有子patch对象
   * 
   * @return 子patch对象
   * */
  protected Map<String, T> getSubPatches() {
    if (subPatchesMap == null) {
      subPatchesMap = new LinkedHashMap<String, T>();
    }
    return subPatchesMap;
  }

  /**
   * 根据名字获取子patch对象
   * 
   * @param name patch对象名字
   * @return 子patch对象
   **/
  protected T getSubPatch(String name) {
    T subPatch = getSubPatches().get(name);
    if (subPatch == null) {
      subPatch = newSubPatch(name);
      // The field is non-null here because getSubPatches on the line above has initialised it.
      subPatchesMap.put(name, subPatch);
    }
    return subPatch;
  }

  /**
   * 创建新的子patch对象
   * 
   * @param name patch对象名字
   * @return 子patch对象
   * */
  protected abstract T newSubPatch(String name);

  @Override
  public int hashCode() {
    return name.hashCode();
  }

}
