/*
 * Runs a two-step modal SWT dialog where the user traces a closed outline around the left eye and
 * then the right eye, drawing with the mouse over the image from a SubImage in an AWT component
 * embedded through SWT_AWT. A mouse press starts a new path for the current step, each drag adds a
 * line segment, and release closes the path and enables the Next button on the SWT display thread.
 * The flag isFirstStep is read by both the AWT mouse handlers and the SWT button handlers, and
 * decides which path is edited and which half of the image is dimmed. open() runs the event loop
 * until the shell is disposed and returns the two paths converted by subImage.getSmallPath, which
 * are assigned only when Finish is pressed; after Cancel or closing the window they stay null.
 */
package dialogs;

import core.Loader;
import core.SubImage;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Panel;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.ResourceBundle;

import javax.swing.JRootPane;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import utils.StockIcon;

/**
 *  Ventana asistida para marcar los ojos
 *  en un sub-<code>BufferedImage</code>. La clase
 *  incluye un componente (tipo:
 *  <code>DrawingContainer</code>) que permite
 *  trazar el contorno de las cuencas de
 *  los ojos mediante un editor de l&iacute;neas poligonales.
 */
public class EyesTracer {
	/**
	 * Relative file names that are appended to the system property program.pixmapspath to load the
	 * example picture shown for each step.
	 */
	private final String EYE_LEFT_IMAGE_PATH;
	private final String EYE_RIGHT_IMAGE_PATH;
	
	/**
	 * AWT canvas that paints the background image, the traced outlines with a translucent fill,
	 * and a white gradient veil over the half not being edited.
	 */
	private class DrawingContainer extends Component {
		private static final long serialVersionUID = -7492714701283049381L;
		private final Stroke basicStroke = new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		private final Color strokeColor = Color.RED;
		/**
		 * Alpha 0.3 with SRC_OVER, so the fill tints the outline's interior while the image stays
		 * visible through it.
		 */
		private final AlphaComposite fillAlphaComposite;
		private final GradientPaint leftEyeGradient;
		private final GradientPaint rightEyeGradient;
		/**
		 * Null until the first mouse press of the matching step; paint skips a null path.
		 */
		private GeneralPath gpLeftEye = null;
		private GeneralPath gpRightEye = null;
		private BufferedImage backgroundImage;
		
		
		/**
		 *  Construye una instancia de <code>DrawingContainer</code>
		 *  y establece im&aacute;gen de fondo.
		 */
		public DrawingContainer(BufferedImage backgroundImage) {
			this.backgroundImage = backgroundImage;
			
			fillAlphaComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f);
			
			// With a 300-pixel-wide image, halfWidth is 150 and thirdWidth is 100. The left
			// gradient then runs from fully transparent at x=150 to white alpha 200 at x=100, and
			// the right gradient runs to x=200. Being acyclic, each keeps its end colour beyond
			// those points.
			int halfWidth = backgroundImage.getWidth() / 2;
			int thirdWidth = backgroundImage.getWidth() / 3;
			
			leftEyeGradient = new GradientPaint(
				halfWidth, 0,
				new Color(255, 255, 255, 0),
				thirdWidth, 0,
				new Color(255, 255, 255, 200));

			rightEyeGradient = new GradientPaint(
				halfWidth, 0,
				new Color(255, 255, 255, 0),
				thirdWidth * 2, 0,
				new Color(255, 255, 255, 200));

			addMouseListener(new MouseAdapter() {
				public void mouseEntered(MouseEvent e) {
					setCursor(new Cursor(Cursor.HAND_CURSOR));
				}
				public void mouseReleased(MouseEvent e) {
					// Relies on mousePressed having created the path for the same step. closePath
					// joins the last dragged point back to the press point.
					if (isFirstStep) {
						gpLeftEye.closePath();
					}
					else {
						gpRightEye.closePath();
					}

					// SWT widgets may only be touched on the display thread, so the AWT handler
					// hands the change over with syncExec, which blocks until it has run.
					compositeAWT_SWT.getDisplay().syncExec(new Runnable() {
						public void run() {
							buttonNext.setEnabled(true);
						}
					});
					repaint();
				}
				// Each press replaces the path of the current step, so tracing again discards the
				// previous outline for that eye.
				public void mousePressed(MouseEvent e) {
					if (isFirstStep) {
						gpLeftEye = new GeneralPath();
						gpLeftEye.moveTo(e.getX(), e.getY());
					}
					else {
						gpRightEye = new GeneralPath();
						gpRightEye.moveTo(e.getX(), e.getY());
					}
				}
			});

			addMouseMotionListener(new MouseMotionAdapter() {
				public void mouseDragged(MouseEvent e) {
					if (isFirstStep) {
						gpLeftEye.lineTo(e.getX(), e.getY());
					}
					else {
						gpRightEye.lineTo(e.getX(), e.getY());
					}
					repaint();
				}
			});
		}
		
		/**
		 * Order matters: image first, then outlines, then the veil on top, so an outline lying in
		 * the inactive half is dimmed as well.
		 */
		public void paint(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;

			g2.drawImage(backgroundImage, 0, 0, null);

			g2.setRenderingHint(
				RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(
				RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);

			g2.setColor(strokeColor);
			g2.setStroke(basicStroke);

			if (gpLeftEye != null) {
				// The current composite is saved and restored so that only the fill is
				// translucent, while the next outline and the veil keep full opacity.
				java.awt.Composite composite = g2.getComposite();
				g2.draw(gpLeftEye);
				g2.setComposite(fillAlphaComposite);
				g2.fill(gpLeftEye);
				g2.setComposite(composite);
			}
			if (gpRightEye != null) {
				java.awt.Composite composite = g2.getComposite();
				g2.draw(gpRightEye);
				g2.setComposite(fillAlphaComposite);
				g2.fill(gpRightEye);
				g2.setComposite(composite);
			}

			Paint paint = g2.getPaint();

			// atenuar la mitad de la imagen que no corresponde al paso actual
			if (isFirstStep) {
				g2.setPaint(rightEyeGradient);
				// The rectangle starts at the middle and is a full image width wide; the part past
				// the right edge falls outside the component and is not seen.
				g2.fillRect(
					backgroundImage.getWidth() / 2,
					0,
					backgroundImage.getWidth(),
					backgroundImage.getHeight());
			}
			else {
				g2.setPaint(leftEyeGradient);
				g2.fillRect(
					0,
					0,
					backgroundImage.getWidth() / 2,
					backgroundImage.getHeight());
			}
			
			// Restores the paint that was current before the veil was drawn.
			g2.setPaint(paint);
		}
	}
	
	private Shell sShell = null;
	private Composite compositeAWT_SWT = null;
	private Composite compositeTips = null;
	private Composite compositeControls = null;
	private Button buttonBack = null;
	private Button buttonNext = null;
	private Button buttonCancel = null;
	private Label labelSeparator = null;
	private Composite compositeExample = null;
	private Label labelTitle = null;
	private Label labelText = null;
	
	private ResourceBundle messages;
	
	/**
	 * Shared by the SWT button handlers and the AWT mouse handlers; true while the left eye is
	 * being traced.
	 */
	private boolean isFirstStep = true;
	
	/** Componente con capacidades de 
	 *  dibujo de l&iacute;neas poligonales
	 */
	private DrawingContainer dc = null;
	
	/**
	 * Assigned only by Finish, from the drawn path converted by subImage.getSmallPath; open()
	 * returns it.
	 */
	private GeneralPath leftEye = null;
	
	private GeneralPath rightEye = null;
	
	private final SubImage subImage;
	
	/**
	 *  Construye una instancia de <code>EyesTracer</code>
	 *  
	 *  @param parent Ventana padre
	 *  @param subImage objeto <code>SubImage</code> con 
	 *  obtenido con fines anal&iacute;ticos
	 */
	public EyesTracer(
			Shell parent,
			SubImage subImage,
			String eyeLeftImagePath,
			String eyeRightImagePath) {
		
		// dc and both image names must be set before createSShell, because building the shell adds
		// dc, reads its image size and loads the left example image.
		this.subImage = subImage;
		messages = Loader.getMessages();
		dc = new DrawingContainer(subImage.getSubImage());
		this.EYE_LEFT_IMAGE_PATH = eyeLeftImagePath;
		this.EYE_RIGHT_IMAGE_PATH = eyeRightImagePath;
		
		createSShell(parent);
	}
	
	/**
	 * Stacks the embedded drawing area, the tips panel, a separator and the button row in one
	 * column, then packs the shell to their size hints.
	 */
	private void createSShell(Shell parent) {
		GridData gridData3 = new GridData();
		gridData3.horizontalAlignment = GridData.FILL;

		sShell = new Shell(
			parent,
			SWT.DIALOG_TRIM
			| SWT.APPLICATION_MODAL);
			
		sShell.setText(messages.getString("EYES_TRACER_TITLE"));
		sShell.setLayout(new GridLayout());
		
		createCompositeAWT_SWT();
		createCompositeTips();
		
		labelSeparator = new Label(sShell, SWT.SEPARATOR | SWT.HORIZONTAL);
		labelSeparator.setLayoutData(gridData3);
		
		createCompositeControls();
		sShell.pack();
		
		// The title font, the button icons and the example picture belong to this dialog.
		sShell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				labelTitle.getFont().dispose();
				buttonBack.getImage().dispose();
				buttonNext.getImage().dispose();
				buttonCancel.getImage().dispose();
				compositeExample.getBackgroundImage().dispose();
			}
		});
	}
	
	private void createCompositeAWT_SWT() {
		GridData gridData = new GridData();
		// SWT.EMBEDDED is required for SWT_AWT.new_Frame to host an AWT frame inside this
		// composite.
		compositeAWT_SWT = new Composite(sShell, SWT.EMBEDDED | SWT.BORDER);
		compositeAWT_SWT.setLayout(new GridLayout());
		compositeAWT_SWT.setLayoutData(gridData);

		Frame frame = SWT_AWT.new_Frame(compositeAWT_SWT);
		frame.setBackground(Color.white);
		
		Panel panel = new Panel(new BorderLayout());
		panel.setBackground(Color.white);
		
		frame.add(panel);

		JRootPane rootPane = new JRootPane();
		panel.add(rootPane);
		
		Container rootPaneContainer = rootPane.getContentPane();
		rootPaneContainer.setBackground(Color.white);
		rootPaneContainer.setLayout(new BorderLayout());
		rootPaneContainer.add(dc, BorderLayout.CENTER);
		
		// Sizes the embedded area from the image: a 300×200 image gives hints of 298×198.
		gridData.widthHint = dc.backgroundImage.getWidth() - 2;
		gridData.heightHint = dc.backgroundImage.getHeight() - 2;
	}
	
	private void createCompositeTips() {
		GridData gridData1 = new GridData();
		gridData1.grabExcessHorizontalSpace = true;
		gridData1.horizontalAlignment = GridData.FILL;
		
		GridData gridData4 = new GridData();
		gridData4.horizontalIndent = 5;
		gridData4.verticalAlignment = GridData.END;
		gridData4.grabExcessVerticalSpace = true;
		
		GridData gridData5 = new GridData();
		gridData5.verticalAlignment = GridData.BEGINNING;
		gridData5.grabExcessVerticalSpace = true;
		gridData5.horizontalIndent = 5;

		// Two columns: the example picture spans two rows in the first column, and the title and
		// text are stacked in the second.
		GridLayout compositeTipsLayout = new GridLayout();
		compositeTipsLayout.numColumns = 2;
		compositeTips = new Composite(sShell, SWT.BORDER);
		compositeTips.setLayout(compositeTipsLayout);
		compositeTips.setLayoutData(gridData1);
		
		createCompositeExample();
		
		labelTitle = new Label(compositeTips, SWT.NONE);
		labelTitle.setText(
			messages.getString("EYES_TRACER_FIRST_STEP_TITLE") + ":");
		labelTitle.setLayoutData(gridData4);
		labelTitle.setFont(new Font(Display.getDefault(), "Sans", 14, SWT.BOLD));
		labelText = new Label(compositeTips, SWT.NONE);
		labelText.setText(messages.getString("EYES_TRACER_FIRST_STEP_TEXT"));
		labelText.setLayoutData(gridData5);
	}
	
	private void createCompositeControls() {
		GridData gridData5 = new GridData();
		gridData5.verticalAlignment = GridData.FILL;

		GridData gridData4 = new GridData();
		gridData4.verticalAlignment = GridData.FILL;

		GridData gridData3 = new GridData();
		gridData3.verticalAlignment = GridData.FILL;

		GridData gridData2 = new GridData();
		gridData2.grabExcessHorizontalSpace = true;
		gridData2.horizontalAlignment = GridData.END;

		// One column per button, with no margins, so the row lines up at the right edge through
		// gridData2.
		GridLayout compositeControlsLayout = new GridLayout();
		compositeControlsLayout.numColumns = 3;
		compositeControlsLayout.marginHeight = 0;
		compositeControlsLayout.marginWidth = 0;

		compositeControls = new Composite(sShell, SWT.NONE);
		compositeControls.setLayout(compositeControlsLayout);
		compositeControls.setLayoutData(gridData2);
		
		buttonBack = new Button(compositeControls, SWT.NONE);
		buttonBack.setText(messages.getString("EYES_TRACER_BACK_BUTTON"));
		buttonBack.setImage(
			new Image(
				Display.getCurrent(), StockIcon.getIcon(StockIcon.ICON_GO_BACK, StockIcon.SIZE_SMALL_TOOLBAR, true)));
		buttonBack.setLayoutData(gridData3);
		// Back has nothing to return to on step 1, and Next stays disabled until mouseReleased
		// reports a closed outline.
		buttonBack.setEnabled(false);
		
		buttonNext = new Button(compositeControls, SWT.NONE);
		buttonNext.setText(messages.getString("EYES_TRACER_NEXT_BUTTON"));
		buttonNext.setImage(
			new Image(
				Display.getCurrent(), StockIcon.getIcon(StockIcon.ICON_GO_FORWARD, StockIcon.SIZE_SMALL_TOOLBAR, true)));
		buttonNext.setLayoutData(gridData4);
		buttonNext.setEnabled(false);

		buttonCancel = new Button(compositeControls, SWT.NONE);
		buttonCancel.setImage(
			new Image(
				Display.getCurrent(), StockIcon.getIcon(StockIcon.ICON_CANCEL, StockIcon.SIZE_LARGE_TOOLBAR, true)));
		buttonCancel.setText(messages.getString("EYES_TRACER_CANCEL_BUTTON"));
		buttonCancel.setLayoutData(gridData5);
		
		// generar anchos iguales para los botones
		gridData3.widthHint =
			Math.max(Math.max(
				buttonBack.computeSize(SWT.DEFAULT, SWT.DEFAULT).x,
				buttonNext.computeSize(SWT.DEFAULT, SWT.DEFAULT).x),
				buttonCancel.computeSize(SWT.DEFAULT,SWT.DEFAULT).x);
		// Same maximum as above: with preferred widths of 80, 95 and 70, every hint becomes 95.
		gridData4.widthHint =
			Math.max(Math.max(
				buttonBack.computeSize(SWT.DEFAULT, SWT.DEFAULT).x,
				buttonNext.computeSize(SWT.DEFAULT, SWT.DEFAULT).x),
				buttonCancel.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
		gridData5.widthHint =
			Math.max(Math.max(
				buttonBack.computeSize(SWT.DEFAULT, SWT.DEFAULT).x,
				buttonNext.computeSize(SWT.DEFAULT, SWT.DEFAULT).x),
				buttonCancel.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
		
		// Goes back without clearing either path, so both outlines are still shown and can be
		// redrawn.
		buttonBack.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				moveToFirstStep();
			}
		});
		
		buttonNext.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// On step 2 the button acts as Finish: it stores both converted paths and closes
				// the shell, which ends the loop in open().
				if (isFirstStep) {
					moveToSecondStep();
				}
				else {
					leftEye = subImage.getSmallPath(dc.gpLeftEye);
					rightEye = subImage.getSmallPath(dc.gpRightEye);
					
					sShell.close();
				}
			}
		});
		
		// Closes without assigning leftEye or rightEye.
		buttonCancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				sShell.close();
			}
		});
	}
	
	/**
	 * Next is enabled straight away, since step 2 is only reached after a left outline has been
	 * closed.
	 */
	private void moveToFirstStep() {
		isFirstStep = true;
		labelTitle.setText(
			messages.getString("EYES_TRACER_FIRST_STEP_TITLE") + ":");
		labelText.setText(messages.getString("EYES_TRACER_FIRST_STEP_TEXT"));
		// Packing makes the labels fit the new text, which may be longer or shorter than before.
		labelTitle.pack();
		labelText.pack();
		buttonBack.setEnabled(false);
		buttonNext.setEnabled(true);
		buttonNext.setText(messages.getString("EYES_TRACER_NEXT_BUTTON"));
		buttonNext.getImage().dispose();
		buttonNext.setImage(
			new Image(
				Display.getCurrent(), StockIcon.getIcon(StockIcon.ICON_GO_FORWARD, StockIcon.SIZE_SMALL_TOOLBAR, true)));
		// Swaps the example picture back to the left-eye image; a new Image is loaded each time
		// the step changes, and the one it replaces is disposed.
		compositeExample.getBackgroundImage().dispose();
		compositeExample.setBackgroundImage(
			new Image(Display.getCurrent(),
			System.getProperty("program.pixmapspath") + EYE_LEFT_IMAGE_PATH));
		
		dc.repaint();
	}
	
	private void moveToSecondStep() {
		isFirstStep = false;
		labelTitle.setText(
			messages.getString("EYES_TRACER_SECOND_STEP_TITLE") + ":");
		labelText.setText(messages.getString("EYES_TRACER_SECOND_STEP_TEXT"));
		labelTitle.pack();
		labelText.pack();
		buttonBack.setEnabled(true);
		// Next, now labelled Finish, stays disabled until the right eye is traced. If it was
		// traced on an earlier visit to this step, Finish is available at once.
		if (dc.gpRightEye == null) { buttonNext.setEnabled(false); }
		buttonNext.setText(messages.getString("EYES_TRACER_FINISH_BUTTON"));
		buttonNext.getImage().dispose();
		buttonNext.setImage(
			new Image(
				Display.getCurrent(), StockIcon.getIcon(StockIcon.ICON_OK, StockIcon.SIZE_LARGE_TOOLBAR, true)));
		compositeExample.getBackgroundImage().dispose();
		compositeExample.setBackgroundImage(
			new Image(Display.getCurrent(),
			System.getProperty("program.pixmapspath") + EYE_RIGHT_IMAGE_PATH));
			
		dc.repaint();
	}
	
	/**
	 * Sizes the example composite from its background image: a 120×80 picture gives hints of
	 * 118×78.
	 */
	private void createCompositeExample() {
		GridData gridData5 = new GridData();
		gridData5.verticalSpan = 2;
		gridData5.horizontalIndent = 20;
		compositeExample = new Composite(compositeTips, SWT.BORDER);
		compositeExample.setLayoutData(gridData5);
		compositeExample.setLayout(new GridLayout());
		compositeExample.setBackgroundImage(
			new Image(Display.getCurrent(),
			System.getProperty("program.pixmapspath") + EYE_LEFT_IMAGE_PATH));
		gridData5.widthHint =
			compositeExample.getBackgroundImage().getBounds().width - 2;
		gridData5.heightHint =
			compositeExample.getBackgroundImage().getBounds().height - 2;
	}
	
	/**
	 *  Abre la ventana de asistencia para marcar 
	 *  el contorno de las cuencas de los ojos 
	 *  en un sub-<code>BufferedImage</code> y espera
	 *  hasta que se cierre.
	 *  Retorna un arreglo de <code>GeneralPath</code>
	 *  con las rutas trazadas en el siguiente orden:
	 *  <code>leftEye</code> y <code>rightEye</code>.
	 * 
	 *  @return arreglo con todas las rutas
	 */
	public GeneralPath[] open() {
		// Dispatches SWT events and sleeps when the queue is empty, blocking the caller until the
		// shell is disposed.
		sShell.open();

		while (!sShell.isDisposed()) {
			if (!sShell.getDisplay().readAndDispatch())
				sShell.getDisplay().sleep();
		}
		
		// The canvas paths are cleared after the dialog ends; the returned array holds leftEye and
		// rightEye, which were already converted by Finish.
		dc.gpLeftEye = null;
		dc.gpRightEye = null;
		
		return new GeneralPath[] { leftEye, rightEye };
	}
}
