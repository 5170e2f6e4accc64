package com.bralaren.inspection;

import androidx.core.content.FileProvider;

/** The library's own FileProvider subclass, kept separate from any host app FileProvider. */
public class FiberFileProvider extends FileProvider {}
