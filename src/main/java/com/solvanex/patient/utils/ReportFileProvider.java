package com.solvanex.patient.utils;

import androidx.core.content.FileProvider;

/**
 * 用于共享报告文件的FileProvider
 */
public class ReportFileProvider extends FileProvider {}
