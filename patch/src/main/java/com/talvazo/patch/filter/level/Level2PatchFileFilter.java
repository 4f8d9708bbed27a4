/*
 * Limits the inherited matching rules to the patterns built from LEVEL2_REG; the constructor
 * taking a file list passes it to the base constructor.
 */
package com.talvazo.patch.filter.level;

import com.talvazo.patch.filter.LevelFilterBase;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 补丁文件名满足2level的补丁规则
 **/
public class Level2PatchFileFilter extends LevelFilterBase {
  public Level2PatchFileFilter() {}

  public Level2PatchFileFilter(List<File> patchFiles) {
    super(patchFiles);
  }

  @Override
  protected void buildMatchPatterns() {
    List<Pattern> rules = buildLevelPatterns(LEVEL2_REG);
    this.rules = rules.toArray(new Pattern[rules.size()]);
  }

}
