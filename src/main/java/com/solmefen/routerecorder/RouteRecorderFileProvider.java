/*
 * Subclasses AndroidX FileProvider without adding any behaviour of its own.
 */
package com.solmefen.routerecorder;

import androidx.core.content.FileProvider;

public class RouteRecorderFileProvider extends FileProvider {
}
