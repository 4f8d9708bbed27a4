/*
 * Limits the inherited matching rules to the patterns buildLevelPatterns makes from an empty level
 * string, the same no-level set that AllPatchFileFilter also includes.
 */
package com.talvazo.patch.filter.level;

import com.talvazo.patch.filter.LevelFilterBase;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 补丁文件名满足无level的补丁规则
 **/
public class NonLevelPatchFileFilter extends LevelFilterBase {
  public NonLevelPatchFileFilter() {}

  public NonLevelPatchFileFilter(List<File> patchFiles) {
    super(patchFiles);
  }

  @Override
  protected void buildMatchPatterns() {
    List<Pattern> rules = buildLevelPatterns("");
    this.rules = rules.toArray(new Pattern[rules.size()]);
  }
}
