/*
 * Result of an app update check: installed and updated versions, an availability flag and the
 * update URL.
 */
package com.valroto.cdic.models;

public class UpdateCheckResult {
	public String updateUrl;
	public int updatedVersion;
	public int installedVersion;
	public boolean updateAvailable;
}
