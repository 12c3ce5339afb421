/*
 * Shows a push button that opens a borderless pop-up list of table rows below it, and copies the
 * selected row's image and tooltip text onto the button. The pop-up is a separate shell holding a
 * table whose columns take the given widths. Clicks on the button show or hide the list; arrow,
 * page, Home and End keys on the button move the table selection and reopen the list. Each
 * selection change updates the button, passes a synthetic selection event to the single registered
 * listener, and then repositions the pop-up so it stays on the display.
 */
package tabs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class ColorChooserButton extends Composite {
	  
	  /**
	   * Lives in this composite's FillLayout; the pop-up's focus listener disables it while the
	   * table has focus and enables it again when the table loses focus.
	   */
	  private Button button;
	  
	  private class TableList {
	    private Shell    sShell         = null;  // Table shell

	    private Composite preComposite = null;
	    private Composite composite    = null;
	    private Table    table         = null;  // Table
	    
	    /**
	     * Sum of the column widths, used as the width hint whenever the table is resized; it stays
	     * -1 only until the constructor computes it.
	     */
	    private int      tableWidth    = -1;


	    /**
	     * Builds the pop-up shell and its nested composites and table, then packs the shell at a
	     * height hint of zero; the shell is not made visible here.
	     */
	    public TableList(final int[] columnWidths) {
	      
	      tableWidth = calculateTableWidth(columnWidths);
	      
	      // Create table shell
	      GridLayout gridLayout = new GridLayout();
	      gridLayout.marginWidth = 0;
	      gridLayout.marginHeight = 0;
	      sShell = new Shell(SWT.NO_FOCUS | SWT.ON_TOP | SWT.BORDER);
	      sShell.setLayout(gridLayout);
	      
	      // Create composite and table
	      createCompositeAndTable(columnWidths);
	      
	      // Set table size
	      table.setSize(table.computeSize(tableWidth, 0));

	      sShell.pack();
	    }
	    
	    /**
	     * For widths {20, 80} this returns 100; an empty array gives 0.
	     */
	    private int calculateTableWidth(final int[] columnWidths) {
	      int tableWidth = 0;
	      
	      for (int i = 0; i < columnWidths.length; i++) {
	        tableWidth += columnWidths[i];
	      }
	      
	      return tableWidth;
	    }
	    
	    /**
	     * The table sits two composites deep, inside a bordered GridLayout composite and an inner
	     * composite with no layout, so its size comes only from the explicit setSize calls.
	     */
	    private void createCompositeAndTable(final int[] columnWidths) {
	      // Create outer composite
	      preComposite = new Composite(sShell, SWT.NO_FOCUS | SWT.BORDER);
	      GridLayout gridLayout = new GridLayout(); 
	      preComposite.setLayout(gridLayout);
	      
	      // Create composite which contains the table
	      composite = new Composite(preComposite, SWT.NO_FOCUS);
	      
		  // Create table
	      table = new Table(composite, SWT.NO_FOCUS | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL);  
	      table.setHeaderVisible(false);
	      table.setLinesVisible(false);
	      
	      // Create table columns
	      for (int i = 0; i < columnWidths.length; i++) {
	        TableColumn tableColumn = new TableColumn(table, SWT.NONE);
	        tableColumn.setWidth(columnWidths[i]);
	      }

	      // A selection inside the table updates the button and re-runs showTableList, which
	      // re-sizes and re-places the pop-up.
	      table.addSelectionListener(new SelectionAdapter() {             
	        public void widgetSelected(SelectionEvent e) {
	          tableItemSelected(); 
	          showTableList();
	        }
	      });
	      // hide list when an item is clicked
	      table.addMouseListener(new MouseAdapter() {
	        // Releasing the mouse on the table closes the pop-up, so a click both selects a row
	        // and dismisses the list.
	        public void mouseUp(MouseEvent e) {
	          sShell.setVisible(false); 
	        }
	      });
	      
	      table.addFocusListener(new FocusAdapter() {
	        public void focusGained(FocusEvent e) {
	          button.setEnabled(false);
	        }
	        
	        public void focusLost(FocusEvent e) {
	          hideTableList();
	          button.setEnabled(true);
	        }
	      });
	    }
	  }

	  /**
	   * Number of rows the pop-up shows before it scrolls; 0 means show every row.
	   */
	  private int               visibleItemCount = 5;
	  /**
	   * Number of rows PAGE_UP and PAGE_DOWN move; setPageIncrement keeps it at 1 or more.
	   */
	  private int               pageIncrement = 5;
	  
	  private TableList         tableList;
	  /**
	   * Holds at most one listener; a second call to addTableSelectionListener replaces the first.
	   */
	  private SelectionAdapter  tableSelectionListener;
	      
	  public ColorChooserButton(final Composite parent, 
	                     final int[] columnWidths) {
	    super(parent, SWT.NONE);    
	    // Uses the superclass method because this class overrides setLayout to do nothing.
	    super.setLayout(new FillLayout());
	    
	    button = new Button(this, SWT.NONE);
	    
	    // Create table list
	    tableList = new TableList(columnWidths);
	    
	    // The pop-up shell has no parent, so it goes with this composite.
	    addDisposeListener(new DisposeListener() {
	      public void widgetDisposed(DisposeEvent e) {
	        tableList.sShell.dispose();
	      }
	    });
	    
	    // Add button listener
	    button.addSelectionListener(new SelectionAdapter() {
	      public void widgetSelected(SelectionEvent e) {
	        if (e.widget instanceof Button) {
	          // The button toggles the pop-up: it hides it if it is shown and shows it otherwise.
	          if (tableList.sShell.isVisible()) {
	            hideTableList();
	          }
	          else {
	            showTableList();
	          }
	        }
	      }
	    });
	    
	    // Add button key listener
	    button.addKeyListener(new KeyAdapter() {
	      public void keyPressed(KeyEvent e) {
	        switch (e.keyCode) {
	        case SWT.ARROW_UP:
              // With index 0 selected this asks for index -1, which Table.select ignores as out of
              // range; with nothing selected getSelectionIndex is -1, so ARROW_DOWN selects row 0.
              tableList.table.select(tableList.table.getSelectionIndex() - 1);
              tableItemSelected();
              showTableList();
	          break;
	        case SWT.ARROW_DOWN:
	          tableList.table.select(tableList.table.getSelectionIndex() + 1);
              tableItemSelected();
              showTableList();
	          break;
	        case SWT.PAGE_UP:
	          // From index 3 with an increment of 5, this selects max(3 - 5, 0) = 0.
	          tableList.table.select(Math.max(tableList.table.getSelectionIndex() - pageIncrement, 0));
	          tableItemSelected();
	          showTableList();
	          break;
	        case SWT.PAGE_DOWN:
	          // With 12 rows and index 9 selected, this selects min(9 + 5, 11) = 11.
	          int MaxIndex = tableList.table.getItemCount() - 1;
	          int index = Math.min(tableList.table.getSelectionIndex() + pageIncrement, MaxIndex);
	          tableList.table.select(index);
	          tableItemSelected();
              showTableList();
	          break;
	        case SWT.HOME:
	          tableList.table.select(0);
	          tableItemSelected();
              showTableList();
	          break;
	        case SWT.END:
	          tableList.table.select(tableList.table.getItemCount() - 1);
              tableItemSelected();
              showTableList();
	          break;
	        }
	      }
	    });
	    
	    button.addFocusListener(new FocusAdapter() {
	      public void focusLost(FocusEvent e) {
	        // On Linux the list closes whenever the button loses focus.
	        String os = System.getProperty("os.name");
	        if (os.equalsIgnoreCase("linux")) {
	          hideTableList();
	        }
	      }
	    });
	  }
	  
	  /**
	   * Reads the first selected row's column-0 image and column-1 text onto the button, then
	   * hands the listener an event whose widget is the button and whose item is that row.
	   */
	  private void tableItemSelected() {
	    // Any exception is swallowed; with no selected row, getSelection()[0] throws, and the
	    // button and listener are left as they were.
	    try {
	      button.setImage(tableList.table.getSelection()[0].getImage(0));
	      button.setToolTipText(tableList.table.getSelection()[0].getText(1));      
	      
	      if (tableSelectionListener != null) {
	        Event event = new Event();
	        event.widget = button;
	        event.item = tableList.table.getSelection()[0];
	        
	        tableSelectionListener.widgetSelected(new SelectionEvent(event));
	      }
	    } catch (Exception error) {}
	  }
	  
	  /**
	   * Sizes the table, packs the shell, places it under the button in display coordinates, and
	   * makes it visible.
	   */
	  private void showTableList() {
	    int visibleHeight = tableList.table.getItemHeight() * visibleItemCount;
	    
	    // With an item height of 18, visibleItemCount 5 and only 3 rows, the height becomes 18 * 3
	    // = 54 instead of 90.
	    if (visibleItemCount == 0 || visibleItemCount > tableList.table.getItemCount()) {
	      visibleHeight = tableList.table.getItemHeight() * tableList.table.getItemCount();
	    }
	    
	    tableList.table.setSize(tableList.table.computeSize(tableList.tableWidth, visibleHeight));
	    

	    tableList.sShell.pack();
	    // The default position is just below the button's bottom edge, relative to the button.
	    Point point = new Point(0, button.getBounds().height);

	    Rectangle rt = Display.getCurrent().getBounds();
	    Rectangle rh = tableList.sShell.getBounds();
	    // If the pop-up would run past the display's bottom edge, it opens above the button by its
	    // own height instead.
	    if (button.toDisplay(0, button.getBounds().height).y + rh.height > rt.height) {
	      point.y = -rh.height;
	    }
	    // If the pop-up would overflow the right edge while the button itself fits, it is shifted
	    // left by the overflow: a button at x 900, a shell width of 200 and a display width of
	    // 1024 give an x of -76.
	    if (button.toDisplay(0, button.getBounds().height).x + rh.width > rt.width && button.toDisplay(0, button.getBounds().height).x + button.getBounds().width <= rt.width ) {
	      point.x = -(button.toDisplay(0, button.getBounds().height).x + rh.width - rt.width);
	    }
	    tableList.sShell.setLocation(button.toDisplay(point));
	    
	    tableList.sShell.setVisible(true);

	    String os = System.getProperty("os.name");
	    // On Windows the table takes focus, which through its focus listener disables the button
	    // until the list closes.
	    if (os.toLowerCase().contains("windows")) {
	      tableList.table.forceFocus();
	    }
	  }
	  
	  private void hideTableList() {
	    tableList.sShell.setVisible(false);
	  }

	  /**
	   * Ignored, so the FillLayout set in the constructor cannot be replaced.
	   */
	  public void setLayout(final Layout layout) {}

	  public void setText(final String text) {
	    button.setText(text);
	  }
	 
	  public void setToolTipText(final String text) {
	    button.setToolTipText(text);
	  }
	    
	  public void setVisibleItemCount(int visibleItemCount) {
	    // Negative counts are clamped to 0, which showTableList treats as show every row.
	    if (visibleItemCount < 0) visibleItemCount = 0;
	    this.visibleItemCount = visibleItemCount;
	  }
	  
	  public TableItem addTableItem(final int style) {
	    return new TableItem(tableList.table, style);
	  }

	  public void setPageIncrement(final int pageIncrement)
	  {
	    // Values below 1 are ignored and the previous increment is kept.
	    if (pageIncrement < 1) return;
	    this.pageIncrement = pageIncrement;  
	  }

	  /**
	   * Updates the button and notifies the listener like a user selection, but does not open the
	   * pop-up.
	   */
	  public void select(final int index) {
	    tableList.table.select(index);
	    tableItemSelected();
	  }
	    
	  /**
	   * Clears the button's image and tooltip without notifying the selection listener.
	   */
	  public void deselect() {
		tableList.table.deselectAll();
		button.setImage(null);
		button.setToolTipText(null);
	  }
	  
	  public int getSelectionIndex() {
	    int selectionIndex = tableList.table.getSelectionIndex();
	    
	    return selectionIndex;  
	  }
	  
	  public void addTableSelectionListener(final SelectionAdapter tableSelectionListener) {
	    this.tableSelectionListener = tableSelectionListener;
	  }
	  
	  /**
	   * Mouse listeners go to the inner button, since the button covers the whole composite.
	   */
	  public void addMouseListener(final MouseListener listener ) {
		  button.addMouseListener(listener);
	  }
	}
