/*
 * Stand-in for swing2swt.layout.BorderLayout, the designer's port of AWT's BorderLayout to SWT,
 * which no package registry serves. It holds only what vmg2eml calls: NORTH and SOUTH children
 * take their preferred height at full width, CENTER takes what is left, vgap lies between them.
 */
package swing2swt.layout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

public class BorderLayout extends Layout {
	public static final String NORTH = "North";
	public static final String SOUTH = "South";
	public static final String CENTER = "Center";

	private final int vgap;

	/** hgap separates EAST and WEST, which vmg2eml does not use. */
	public BorderLayout(int hgap, int vgap) {
		this.vgap = vgap;
	}

	private static Control child(Composite composite, String where) {
		for (Control control : composite.getChildren()) {
			if (where.equals(control.getLayoutData())) {
				return control;
			}
		}
		return null;
	}

	@Override
	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
		int width = 0;
		int height = -vgap;
		// Only these three regions are measured; the swing2swt layout would also size EAST and
		// WEST children.
		for (String where : new String[] { NORTH, CENTER, SOUTH }) {
			Control control = child(composite, where);
			if (control != null) {
				Point size = control.computeSize(wHint, SWT.DEFAULT, flushCache);
				width = Math.max(width, size.x);
				height += size.y + vgap;
			}
		}
		return new Point(wHint == SWT.DEFAULT ? width : wHint, hHint == SWT.DEFAULT ? Math.max(height, 0) : hHint);
	}

	@Override
	protected void layout(Composite composite, boolean flushCache) {
		Rectangle area = composite.getClientArea();
		int top = area.y;
		int bottom = area.y + area.height;
		Control north = child(composite, NORTH);
		if (north != null) {
			int height = north.computeSize(area.width, SWT.DEFAULT, flushCache).y;
			north.setBounds(area.x, top, area.width, height);
			top += height + vgap;
		}
		Control south = child(composite, SOUTH);
		if (south != null) {
			int height = south.computeSize(area.width, SWT.DEFAULT, flushCache).y;
			south.setBounds(area.x, bottom - height, area.width, height);
			bottom -= height + vgap;
		}
		Control center = child(composite, CENTER);
		if (center != null) {
			center.setBounds(area.x, top, area.width, Math.max(bottom - top, 0));
		}
	}
}
