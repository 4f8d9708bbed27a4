/*
 * Single stage of a patch filter chain, called with one PatchInfo.
 */
package com.talvazo.patch.api;

/**
 * 补丁文件分类过滤接口
 */
public interface Filter {
    void filter(PatchInfo patchInfo);
}
