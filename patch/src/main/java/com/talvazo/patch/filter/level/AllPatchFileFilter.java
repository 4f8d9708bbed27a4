/*
 * Forwards a file to the next filter only when match returns non-null for its name. A rejected
 * file is logged as a warning with its absolute path and goes no further.
 */
package com.talvazo.patch.filter.level;

import com.talvazo.patch.api.Constants;
import com.talvazo.patch.api.PatchInfo;
import com.talvazo.patch.filter.LevelFilterBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * 满足所有Pattern规则的补丁文件，用于匹配所有
 * */
public class AllPatchFileFilter extends LevelFilterBase {
  public AllPatchFileFilter() {}

  public AllPatchFileFilter(List<File> patchFiles) {
    super(patchFiles);
  }

  @Override
  public void filter(PatchInfo patchInfo) {
    if (this.match(patchInfo.getName()) != null) {
      this.getNext().filter(patchInfo);
    } else {// 补丁文件名过滤: 不满足指定规则则过滤
      log(Level.WARNING, "patch.file.name.error",
          new Object[]{patchInfo.getFile().getAbsolutePath()});
    }
  }

  @Override
  protected void buildMatchPatterns() {
    // The rules combine the no-level, LEVEL0_REG and LEVEL2_REG patterns in that order. DMS_REG or
    // NODE_REG patterns are added when Constants.BES_PATCH_ENV equals "dms" or "node", ignoring
    // case; any other value adds neither.
    List<Pattern> rules = new ArrayList<Pattern>();
    rules.addAll(buildLevelPatterns(""));
    rules.addAll(buildLevelPatterns(LEVEL0_REG));
    rules.addAll(buildLevelPatterns(LEVEL2_REG));
    String patchEnv = Constants.BES_PATCH_ENV;
    if ( "dms".equalsIgnoreCase(patchEnv) ) {
      rules.addAll(buildLevelPatterns(DMS_REG));
    }
    if ( "node".equalsIgnoreCase(patchEnv) ) {
      rules.addAll(buildLevelPatterns(NODE_REG));
    }
    this.rules = rules.toArray(new Pattern[rules.size()]);
  }
}
