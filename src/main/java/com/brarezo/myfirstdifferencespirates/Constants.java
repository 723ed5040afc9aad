/*
 * Difficulty level indices, 0 to 2, and the number of levels.
 */
package com.brarezo.myfirstdifferencespirates;

public interface Constants {

  static final int LEVELS = 3;

  static final int EASY_LEVEL = 0;
  static final int MEDIUM_LEVEL = 1;
  static final int HARD_LEVEL = 2;

}
