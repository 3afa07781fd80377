/*
 * An empty FileProvider subclass, so it behaves exactly like FileProvider under its own class
 * name.
 */
package com.solvanex.patient.utils;

import androidx.core.content.FileProvider;

public class MyApkUpdataProvider extends FileProvider {
}
