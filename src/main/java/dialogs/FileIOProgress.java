/*
 * Shows a modal SWT dialog with a label, a progress bar and a Cancel button while a background
 * thread reads or writes one image through ImageIO. saveImage and openImage each fill in the
 * label, open the shell, start a worker thread and then run the SWT event loop until the shell is
 * disposed. Reader and writer progress events go to SwingUtilities.invokeLater, and from there
 * guiUpdater posts them to the SWT display. On that thread the bar is updated, the operation is
 * aborted once cancelOperation is set, and the shell is disposed at 100 percent. Worker errors are
 * shown through syncExec message boxes, which then close the shell. The flag and result fields are
 * written on one thread and read on another.
 */
package dialogs;

import core.Loader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.event.IIOReadProgressListener;
import javax.imageio.event.IIOWriteProgressListener;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.FileImageOutputStream;
import javax.swing.SwingUtilities;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

import utils.StockIcon;

/**
 * This class represent a dialog (window) which display
 * a message box and a progress bar while an image is
 * being opened or saved.
 * The 'openImage' and 'saveImage' methods must be
 * invoked only once each time an instance of this class is
 * created.
 *
 */
public class FileIOProgress {
	
	private Shell sShell = null;
	private ResourceBundle messages;
	private Label label = null;
	private ProgressBar progressBar = null;
	private Button button = null;
	
	// is true if during the process of opening or saving the image
	// some kind of interruption happen, i.e., the 'Cancel' 
	// button is pressed during process
	private boolean cancelOperation = false;
	/**
	 * Written by the worker thread in openImage and polled by the UI thread after the event loop
	 * ends; it stays null if no read has finished or both readers failed.
	 */
	private volatile BufferedImage readedImage = null;
	/**
	 * Holds whichever reader the worker chose last, JPEG first and PNG on fallback.
	 */
	private ImageReader imageReader = null;
	/**
	 * Becomes true only from the writer listener's imageComplete, so it is true only when a write
	 * ran to the end.
	 */
	private boolean imageSavedSuccessfully = false;

	/**
	 * Creates a new instance of this class with the given shell as parent.
	 * 
	 * @param parent The parent of this dialog.
	 */
	public FileIOProgress(Shell parent) {
		messages = Loader.getMessages();
		createSShell(parent);
	}
	
	/**
	 * Creates the contents of the window instance.
	 * 
	 * @param parent The parent of this window.
	 */
	private void createSShell(Shell parent) {
		
		GridData labelData = new GridData();
		labelData.horizontalSpan = 2;
		labelData.horizontalAlignment = GridData.FILL;
		labelData.grabExcessHorizontalSpace = true;
		
		GridData buttonData = new GridData();
		buttonData.grabExcessHorizontalSpace = true;
		buttonData.horizontalAlignment = GridData.END;
		buttonData.verticalAlignment = GridData.END;
		buttonData.grabExcessVerticalSpace = true;
		buttonData.horizontalSpan = 2;
		
		GridData progressBarData = new GridData();
		progressBarData.horizontalSpan = 2;
		progressBarData.horizontalAlignment = GridData.FILL;
		progressBarData.grabExcessHorizontalSpace = true;
		
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		
		// create a non-resizable, application modal window
		sShell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		sShell.setText(messages.getString("FILE-IO-PROGRESS_WINDOW_TITLE"));
		sShell.setLayout(layout);
		// This starting size is replaced when saveImage or openImage calls pack to fit the label
		// text.
		sShell.setSize(new Point(513, 155));
		
		label = new Label(sShell, SWT.NONE);
		label.setLayoutData(labelData);
	
		progressBar = new ProgressBar(sShell, SWT.NONE);
		progressBar.setLayoutData(progressBarData);
		
		button = new Button(sShell, SWT.NONE);
		button.setText(messages.getString("FILE-IO-PROGRESS_CANCEL_BUTTON"));
		button.setLayoutData(buttonData);
		button.setImage(new Image(Display.getCurrent(), StockIcon.getIcon(
				StockIcon.ICON_CANCEL, StockIcon.SIZE_LARGE_TOOLBAR, true)));
		
		// Cancel only raises the flag; the reader or writer is aborted later, inside guiUpdater,
		// when the next progress event arrives.
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				cancelOperation = true;
			}
		});
		
		// Shell.close() also fires this event, so the error paths that close the shell also set
		// cancelOperation. saveImage then deletes the file, and openImage skips its wait for
		// readedImage.
		sShell.addShellListener(new ShellAdapter() {
			public void shellClosed(ShellEvent e) {
				cancelOperation = true;
			}
		});
		
		sShell.setDefaultButton(button);
		
		sShell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				button.getImage().dispose();
			}
		});

	}
	
	/**
	 * Saves the given image to the given file, display the status and allow 
	 * the user of abort the operation in the middle of execution.
	 * 
	 * @param image The image to be saved.
	 * @param file The 'physical' file to save the image to, including file extension.
	 * @return True if the image was saved successfully,
	 * 		   false if some error occur during progress,
	 * 		   or the user has cancelled the operation.
	 */
	public boolean saveImage(final BufferedImage image, final String file) {

		// Reset so that a result from an earlier call is not returned.
		imageSavedSuccessfully = false;
		
		label.setText(messages.getString("FILE-IO-PROGRESS_LABEL_TEXT_SAVE") 
						+ " '" + file + "'...");
		// pack resizes the shell so the full file path in the label is visible.
		sShell.pack();
		sShell.open();
	
	    final IIOWriteProgressListener progressListener = 
	    	new IIOWriteProgressListener() {
			public void imageStarted(ImageWriter source, int imageIndex) {}
			public void thumbnailComplete(ImageWriter source) {}
			public void thumbnailProgress(ImageWriter source,
					float percentageDone) {}
			public void thumbnailStarted(ImageWriter source, int imageIndex,
					int thumbnailIndex) {}
			public void writeAborted(ImageWriter source) {}
			
			// Success is recorded before the 100 percent update, because that update disposes the
			// shell and lets saveImage return.
			public void imageComplete(ImageWriter source) {
	    		imageSavedSuccessfully = true;
	    		imageProgress(source, 100);
			}
			
			// percentageDone runs from 0 to 100. The update first goes to the Swing event thread,
			// and guiUpdater then forwards it to the SWT display.
			public void imageProgress(ImageWriter source, float percentageDone) {
				SwingUtilities.invokeLater(guiUpdater(percentageDone, source));
			}
	    }; 
	   
	    Thread ioThread = new Thread() {
	    	@Override
	    	public void run() {
	    		Iterator imageWriters;
		    	
	    		// The image is always encoded as PNG, whatever extension the file name has. next()
	    		// throws NoSuchElementException if no PNG writer is registered.
	    		imageWriters = ImageIO.getImageWritersByFormatName("png");
	    		ImageWriter imageWriter = (ImageWriter) imageWriters.next();
	    		// The listener has to be registered before write(), or no progress events reach
	    		// the dialog.
	    		imageWriter.addIIOWriteProgressListener(progressListener);
	    				
	    	    try (FileImageOutputStream output = new FileImageOutputStream(new File(file))) {
					// Creating FileImageOutputStream throws FileNotFoundException when the file
					// cannot be created. That subclass of IOException is caught first, so it gets
					// its own message. The stream is closed when the write ends.
					imageWriter.setOutput(output);
					imageWriter.write(image);
				} catch (FileNotFoundException e) {
					// syncExec runs the message box on the UI thread and blocks this worker until
					// the box is dismissed; the close that follows ends the event loop in
					// saveImage.
					sShell.getDisplay().syncExec(new Runnable() {
						public void run() {
							String title = messages.getString(
									"FILE-IO-PROGRESS_MESSAGE-BOX_SAVE_CREATEFILE_TITLE");
							String message = messages.getString(
									"FILE-IO-PROGRESS_MESSAGE-BOX_SAVE_CREATEFILE_MESSAGE") 
									+ " \"" + file + "\"";
							showIOReadingError(SWT.ICON_ERROR, title, message);
							sShell.close();
						}
					});
				} catch (IOException e) {
					sShell.getDisplay().syncExec(new Runnable() {
						public void run() {
							String title = messages.getString(
									"FILE-IO-PROGRESS_MESSAGE-BOX_SAVE_IOEXCEPTION_TITLE");
							String message = messages.getString(
									"FILE-IO-PROGRESS_MESSAGE-BOX_SAVE_IOEXCEPTION_MESSAGE") 
									+ " \"" + file + "\"";
							showIOReadingError(SWT.ICON_ERROR, title, message);
							sShell.close();
						}
					});
				} finally {
					imageWriter.dispose();
				}
	    	}
	    };
	    	
	    ioThread.start();
	    
		// The loop ends when the shell is disposed: by guiUpdater at 100 percent or on cancel, or
		// by close() in an error handler.
		while (!sShell.isDisposed()) {
			if (!sShell.getDisplay().readAndDispatch()) {
				sShell.getDisplay().sleep();
			}
		}
		// The writer reports 100 percent before imageComplete, so the shell can be gone before
		// the worker has recorded the result; waiting for it keeps a good save from reading false.
		try {
			ioThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// After a cancel or an error close, the partly written file is removed.
		if (cancelOperation) {
			new File(file).delete();
		}
		
		return imageSavedSuccessfully;
	}

	/**
	 * Opens the given image from a file.
	 * 
	 * @param file The path of the 'physical' file, including file name and extension.
	 * @return The BufferedImage object which represents the opened image
	 * 		   if no error occur or the user has not cancelled the operation.
	 * 		   Otherwise returns null.
	 */
	public BufferedImage openImage(final String file) {
		
		// A null path returns at once, without showing the dialog.
		if (file == null) {
			return null;
		}
		
		readedImage = null;
				
		label.setText(messages.getString("FILE-IO-PROGRESS_LABEL_TEXT_OPEN") 
				+ " '" + file + "'...");
		sShell.pack();
		sShell.open();
		
		// showing progress
		final IIOReadProgressListener progressListener =
			new IIOReadProgressListener() {
			public void readAborted(ImageReader source) {}
			public void imageStarted(ImageReader source, int imageIndex) {}
			public void thumbnailStarted(ImageReader source, int imageIndex,
					int thumbnailIndex) {}
			public void thumbnailProgress(ImageReader source, float percentageDone) {}
			public void thumbnailComplete(ImageReader source) {}
			public void sequenceStarted(ImageReader source, int minIndex) {}
			public void sequenceComplete(ImageReader source) {}
			public void imageComplete(ImageReader source) {
				imageProgress(source, 100);
			}
			public void imageProgress(ImageReader source, float percentageDone) {
				SwingUtilities.invokeLater(guiUpdater(percentageDone, source));
			}
		};
		
		Thread ioThread = new Thread() {
			@Override
			public void run() {
				try {
					Iterator imageReaders;
				
					// trying to open as JPEG
					imageReaders = ImageIO.getImageReadersByFormatName("jpeg");
					imageReader = (ImageReader) imageReaders.next();
					imageReader.addIIOReadProgressListener(progressListener);
							
					try (FileImageInputStream input = new FileImageInputStream(
							new File(file))) {
						imageReader.setInput(input);
						// read(0) decodes only the first image in the stream.
						readedImage = imageReader.read(0);
					}
				} catch (IOException e1) {
					// trying to open as PNG
					try {
						Iterator imageReaders = ImageIO.getImageReadersByFormatName("png");
						imageReader = (ImageReader) imageReaders.next();
						imageReader.addIIOReadProgressListener(progressListener);
								
						try (FileImageInputStream input = new FileImageInputStream(
								new File(file))) {
							imageReader.setInput(input);
							readedImage = imageReader.read(0);
						}
					} catch (IOException e2) {
						// error while reading the image
						if (!new File(file).exists()) {						
							sShell.getDisplay().syncExec(new Runnable() {
								public void run() {
									String title = messages.getString(
											"FILE-IO-PROGRESS_MESSAGE-BOX_NOTFOUND_TITLE"); 
									String message = messages.getString(
											"FILE-IO-PROGRESS_MESSAGE-BOX_NOTFOUND_MESSAGE1") 
											+ " \"" + file + "\"" 
											+ ".\n" 
											+ messages.getString(
											"FILE-IO-PROGRESS_MESSAGE-BOX_NOTFOUND_MESSAGE2") 
											+ ".";
									showIOReadingError(SWT.ICON_ERROR, title, message);
								}
							});
						} else {
							sShell.getDisplay().syncExec(new Runnable() {
								public void run() {
									String title = messages.getString(
											"FILE-IO-PROGRESS_MESSAGE-BOX_ERROR_TITLE");
									String message = messages.getString(
											"FILE-IO-PROGRESS_MESSAGE-BOX_ERROR_MESSAGE1")  
											+ ".\n" 
											+ messages.getString(
											"FILE-IO-PROGRESS_MESSAGE-BOX_ERROR_MESSAGE2") 
											+ ".";
									showIOReadingError(SWT.ICON_WARNING, title, message);
								}
							});
						}
						
						// Closing in a separate syncExec fires shellClosed, which sets
						// cancelOperation, so openImage returns null without entering its polling
						// loop.
						sShell.getDisplay().syncExec(new Runnable() {
							public void run() {
								sShell.close();
							}
						});
					}
				} catch (OutOfMemoryError e) {
					// The heap can run out on large images; the user is told, and the shell is
					// closed so the event loop ends.
					sShell.getDisplay().syncExec(new Runnable() {
						public void run() {
							String title = messages.getString(
									"FILE-IO-PROGRESS_MESSAGE-BOX_OUTOFMEMORY_TITLE");
							String message = messages.getString(
									"FILE-IO-PROGRESS_MESSAGE-BOX_OUTOFMEMORY_MESSAGE") 
									+ ".";
							showIOReadingError(SWT.ICON_ERROR, title, message);
							sShell.close();
						}
					});
				}
			}
		};
		ioThread.start();
		
		while (!sShell.isDisposed()) {
			if (!sShell.getDisplay().readAndDispatch()) {
				sShell.getDisplay().sleep();
			}
		}
		
		if (!cancelOperation) {
			// this is done for avoiding a rare
			// synchronization problem: without the
			// following while, the next instruction
			// (return readedImage) could be executed
			// in the middle of read method, which is
			// executed in a separate thread.
			while (readedImage == null) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		// dispose has no effect if the shell is already disposed; this covers the paths that end
		// the loop through close().
		sShell.dispose();
		
		return readedImage;
		
	}
	
	/**
	 * Show error where some IO related operation are done.
	 * 
	 * @param style Style of the error.
	 * @param title Title of the error message box.
	 * @param message Message of error message box.
	 */
	private void showIOReadingError(int style, String title, String message) {
		// Parented to the progress shell and modal; open() blocks until the user dismisses the
		// box.
		MessageBox box = new MessageBox(sShell, style);
		box.setText(title);
		box.setMessage(message);
		box.open();
	}
	
	/**
	 * Returns a runnable which updates the progress bar graphical user interface 
	 * component.
	 * 
	 * @param percentageDone The percentage of the image already read or 
	 * 		  wrote to the source.
	 * @param sourceObject The image reader or image writer which is being used.
	 * @return The runnable for updating the gui.
	 */
	private Runnable guiUpdater(final float percentageDone, final Object sourceObject) {
		// Runs on the Swing thread. If the dialog is already gone, nothing in SWT is touched and
		// the reader or writer is just aborted. Otherwise the work is posted to the SWT display,
		// because only its UI thread may change the widgets.
		return new Runnable() {
			public void run() {
				if (sShell.isDisposed() || 
						progressBar.isDisposed()) {
					sourceAbort(sourceObject);
				} else {
					sShell.getDisplay().asyncExec(new Runnable() {
						public void run() {
							if (!progressBar.isDisposed()) {
								// The SWT bar defaults to the range 0 to 100, so the float is
								// rounded; 42.6 shows as 43.
								progressBar.setSelection(
										Math.round(percentageDone));
							}
							// Cancellation is noticed only here, so it takes effect on the first
							// progress event after the button press or window close.
							if (cancelOperation) {
								sourceAbort(sourceObject);
								sShell.dispose();
							}
							// Exactly 100 comes from the imageComplete handlers, or from the PNG
							// writer's last row; disposing the shell lets the waiting loop return.
							if (percentageDone == 100) {
								sShell.dispose();
							}
						}
					});
				}
			}
		};
	}
	
	/**
	 * Aborts the current image reader or image writer task.
	 * 
	 * @param source The source image reader or image writer to be aborted.
	 */
	private void sourceAbort(Object source) {
		// Any other object type is ignored; abort() asks the current read or write to stop early.
		if (source instanceof ImageReader) {
			((ImageReader) source).abort();	
		} else if (source instanceof ImageWriter) {
			((ImageWriter) source).abort(); 
		}
	}
	
}
