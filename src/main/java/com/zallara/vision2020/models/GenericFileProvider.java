/*
 * Inherits all of androidx FileProvider's behavior and adds nothing of its own.
 */
package com.zallara.vision2020.models;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
