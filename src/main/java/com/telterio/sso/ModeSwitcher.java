/*
 * Contract LoginRegActivity implements so its title bar can switch between login and register.
 */
package com.telterio.sso;

public interface ModeSwitcher {
	void setMode(int mode);
	int getMode();
	void toggleMode();
}
