/*
 * Limits the inherited matching rules to the patterns built from DMS_REG; the constructor taking a
 * file list passes it to the base constructor.
 */
package com.talvazo.patch.filter.level;

import com.talvazo.patch.filter.LevelFilterBase;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 补丁文件名满足Dms的补丁规则
 **/
public class DmsPatchFileFilter extends LevelFilterBase {
  public DmsPatchFileFilter() {}

  public DmsPatchFileFilter(List<File> patchFiles) {
    super(patchFiles);
  }

  @Override
  protected void buildMatchPatterns() {
    List<Pattern> rules = buildLevelPatterns(DMS_REG);
    this.rules = rules.toArray(new Pattern[rules.size()]);
  }
}
