// Stand-in for Integration Server's BaseService: a service's name and package.
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;

public class BaseService {
	private final NSName name;
	private final String packageName;

	public BaseService(String name, String packageName) {
		this.name = NSName.create(name);
		this.packageName = packageName;
	}

	public NSName getNSName() {
		return name;
	}

	public String getPackageName() {
		return packageName;
	}
}
