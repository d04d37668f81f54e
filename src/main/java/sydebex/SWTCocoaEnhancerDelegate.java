/*
 * Empty subclass of the SWT Cocoa NSObject, built bare or from a native id.
 */
package sydebex;

import org.eclipse.swt.internal.cocoa.NSObject;

class SWTCocoaEnhancerDelegate extends NSObject {

	public SWTCocoaEnhancerDelegate() {
		super();
	}

	public SWTCocoaEnhancerDelegate(int id) {
		super(id);
	}
}
