/*
 * Limits the inherited matching rules to the patterns buildLevelPatterns makes from LEVEL0_REG;
 * the constructors only pass an optional file list to the base class.
 */
package com.talvazo.patch.filter.level;

import com.talvazo.patch.filter.LevelFilterBase;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 补丁文件名满足bootstrap的补丁规则
 **/
public class BootstrapPatchFileFilter extends LevelFilterBase {

  public BootstrapPatchFileFilter() {}

  public BootstrapPatchFileFilter(List<File> patchFiles) {
    super(patchFiles);
  }

  @Override
  protected void buildMatchPatterns() {
    List<Pattern> rules = buildLevelPatterns(LEVEL0_REG);
    this.rules = rules.toArray(new Pattern[rules.size()]);
  }

}
