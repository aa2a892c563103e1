/*
 * Lets a user choose, order and rename the columns saved for one of five list modes, and talks to
 * the server only through dllcall, which builds a URL relative to the code base and returns the
 * reply text or "error". init lays out the controls and then calls LoadAvailableList. That method
 * reads the saved columns as 41-character records and the column catalogue as tab-separated lines,
 * and fills two label lists, each paired with a parallel list of 11-character field keys. Buttons,
 * double-clicks and keys move entries between the pairs, always changing a label list and its key
 * list at the same index together. Change Alias enters a mode where only Save and Cancel act, and
 * Ok writes the saved list back as 41-character records before opening the url page.
 */
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.List;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Every control reports its action, mouse, focus and key events to this one object, so the
 * handlers tell sources apart by component or by action command.
 */
public class ResultColumns extends BApplet  implements ActionListener,
						       MouseListener,
						       FocusListener,
						       KeyListener
{
  private static final long serialVersionUID = -176692396732847705L;

/**
 * Frame name passed to showDocument when dllcall mode 3 leaves the page.
 */
private String m_csTarget = "_self";
/**
 * Saved columns as returned by dllcall mode 1. They are back-to-back 41-character records, each a
 * 10-character field name, a one-character flag ('c', 'v' or blank) and a 30-character alias.
 * Scans stop at the first character that is not above a space.
 */
private String m_csResultColumns = "";
/**
 * Filled by CreateDuplicateFields with 14-character entries: a field name, a handled flag '0' or
 * '1', and a three-digit record offset. There are two entries for each field that is saved twice.
 */
private String m_csDuplicates = "";
private String m_csBackColor = "";
private String m_csMode = "";
private String m_csURL = "";
/**
 * Login cut from the url parameter and sent with every request.
 */
private String m_csLogin = "";
/**
 * Label of the formatted-name column, captured while loading so RemoveAllFromList can put it back.
 */
private String m_csFormattedName = "";
/**
 * Display names of the two custom tables, fetched once by GetTable and reused.
 */
private String m_csCustomBio = "";
private String m_csCustomProspect = "";

private Label m_labelBlank1 = new Label("");
private Label m_labelBlank2 = new Label("");
private Label m_labelMessage = new Label("");
private Label m_labelAvailable = new Label("Available Columns");
private Label m_labelSaved = new Label("Saved Columns");
private Label m_labelAliasLine1 = new Label("");
private Label m_labelAliasMessage = new Label("");

private Button m_buttonIn = new Button("Add >>");
private Button m_buttonOut = new Button("<< Remove");
private Button m_buttonAlias = new Button("Change Alias");
private Button m_buttonClearAll = new Button("<< Clear All");
private Button m_buttonMoveUp = new Button("Move Up >>");
private Button m_buttonMoveDown = new Button("Move Down >>");
private Button m_buttonOk = new Button("Ok");
private Button m_buttonSave = new Button("Save");
private Button m_buttonCancel = new Button("Cancel");
private Button m_buttonCancelAlias = new Button("Cancel");

/**
 * Available and saved label lists. Each label is a table prefix, a dot, the alias and sometimes
 * "(code)" or "(value)". m_listInFields and m_listOutFields hold the matching 11-character key at
 * the same index, so every add, remove or move must touch both lists of a pair.
 */
private List m_listIn = new List(20, false);
private List m_listInFields = new List(20, false);
private List m_listOut = new List(20, false);
private List m_listOutFields = new List(20, false);
/**
 * Never laid out. It serves as the "no list yet" value of m_componentFocus and then holds the list
 * picked by Change Alias, which SaveAlias reads to know which list was edited.
 */
private List m_listFocus = new List(20, false);

private TextField m_textAlias = new TextField("");

private int m_nFormattedNameRow = 0;
/**
 * Row of the edited list whose alias is being changed; set by Change Alias and read by SaveAlias.
 */
private int m_nChangeRow = 0;
/**
 * Taken from the Mode parameter and stays 0 when that is unparseable. As the instruction texts
 * show, 0 is search, 1 prospect list, 2 staff view, 3 ADE search results and 4 prospect filter.
 */
private int m_nMode = 0;
/**
 * Last list that gained focus. Enter and Change Alias act on it even after a button has taken
 * focus.
 */
private Component m_componentFocus = m_listFocus;

/**
 * True while the alias editor is shown.
 */
private boolean m_bChange = false;

/**
 * <h1>init()</h1>
 * <h2>Instance method of the applet to initialize it.</h2>
 */
public void init()
{
  // Offsets that shift the middle and right-hand controls and everything below the column titles.
  int nxoffset = 80;
  int nyoffset = 20;

  m_csBackColor = getParameter("background");

  m_csMode = getParameter("Mode");

  try
  {
    // A missing or non-numeric Mode leaves m_nMode at 0, the search columns mode.
    m_nMode = Integer.parseInt(m_csMode);
  }
  catch (Exception e)
  {
  }

  m_csURL = getParameter("url");

  String csCopy;
  int ncurr;

  // User Name
  csCopy = m_csURL.toLowerCase();
  // The search ignores case but the login is cut from the original string, so its case is kept. It
  // runs to the end of the url, so "page?User=abc" gives "abc".
  ncurr = csCopy.indexOf("user=");
  if (ncurr > -1)
  {
    m_csLogin = m_csURL.substring(ncurr + 5);
  }

  // super.init runs after the parameters are read and before any control is added.
  super.init();

  if(m_csBackColor != null)
  {
    setBackground(stringToColor(m_csBackColor));
  }
  else
  {
    setBackground(stringToColor("FFFFFF"));
  }

  // With no layout manager, every control keeps the absolute bounds given below.
  setLayout(null);

  m_labelBlank1.setAlignment(Label.CENTER);
  m_labelBlank2.setAlignment(Label.CENTER);
  m_labelMessage.setAlignment(Label.CENTER);
  m_labelAliasLine1.setAlignment(Label.CENTER);
  m_labelAliasMessage.setAlignment(Label.CENTER);

  addObject(m_labelAvailable, (2), (5), 200, 16);
  addObject(m_listIn, (2), (2+nyoffset), 203, 270);
  addObject(m_labelSaved, (234+nxoffset), (5), 200, 16);
  addObject(m_listOut, (234+nxoffset), (2+nyoffset), 203, 270);
  addObject(m_buttonIn, (129+nxoffset), (7+nyoffset), 100, 20);
  addObject(m_buttonOut, (129+nxoffset), (32+nyoffset), 100, 20);
  addObject(m_buttonMoveUp, (129+nxoffset), (57+nyoffset), 100, 20);
  addObject(m_buttonMoveDown, (129+nxoffset), (82+nyoffset), 100, 20);
  addObject(m_buttonAlias, (129+nxoffset), (140+nyoffset), 100, 20);
  addObject(m_buttonClearAll, (129+nxoffset), (165+nyoffset), 100, 20);
  addObject(m_buttonOk, (129+nxoffset), (225+nyoffset), 100, 20);
  addObject(m_buttonCancel, (129+nxoffset), (250+nyoffset), 100, 20); 
  // The instruction labels and the alias labels share the same rows; the alias ones stay hidden
  // until Change Alias swaps their visibility.
  addObject(m_labelBlank1, (10), (278+nyoffset), 500, 16);
  addObject(m_labelAliasLine1, (115), (278+nyoffset), 300, 16);
  addObject(m_labelBlank2, (10), (292+nyoffset), 500, 16);
  addObject(m_labelAliasMessage, (115), (292+nyoffset), 300, 16);
  addObject(m_labelMessage, (10), (311+nyoffset), 500, 16);
  addObject(m_textAlias, (85+nxoffset), (316+nyoffset), 200, 20);
  addObject(m_buttonSave, (70+nxoffset), (340+nyoffset), 100, 20);
  addObject(m_buttonCancelAlias, (180+nxoffset), (340+nyoffset), 100, 20);
  // The alias editor starts hidden.
  m_textAlias.setVisible(false);
  m_buttonSave.setVisible(false);
  m_buttonCancelAlias.setVisible(false);
  m_labelAliasLine1.setVisible(false);
  m_labelAliasMessage.setVisible(false);

  // Only the wording depends on the mode here; the limits and queries are chosen in
  // LoadAvailableList, AddToList and RemoveFromList.
  if (m_nMode == 4)
  {
    m_labelBlank1.setText("Use the buttons, or double-click to add and remove Prospect Filter Columns.");
    m_labelBlank2.setText("Click Ok to save the Prospect Filter Columns.");
  }
  else if (m_nMode == 3)
  {
    m_labelBlank1.setText("Use the buttons, or double-click to add and remove ADE Search Results Columns.");
    m_labelBlank2.setText("Click Ok to save the ADE Search Results Columns.");
  }
  else if (m_nMode == 2)
  {
    m_labelBlank1.setText("Use the buttons, or double-click to add and remove Staff View Columns.");
    m_labelBlank2.setText("Click Ok to save the Staff View Columns.");
  }
  else if (m_nMode == 1)
  {
    m_labelBlank1.setText("Use the buttons, or double-click to add and remove Prospect List Columns.");
    m_labelBlank2.setText("Click Ok to save the Prospect List Columns.");
  }
  else
  {
    m_labelBlank1.setText("Use the buttons, or double-click to add and remove Search Columns.");
    m_labelBlank2.setText("Click Ok to save the Search Columns.");
  }

  // Change Alias removes these list and button listeners and SaveAlias adds them back. The alias
  // Save and Cancel buttons and the alias text field keep theirs throughout.
  m_listIn.addActionListener(this);
  m_listIn.addMouseListener(this);
  m_listIn.addKeyListener(this);
  m_listIn.addFocusListener(this);
  m_listOut.addMouseListener(this);
  m_listOut.addActionListener(this);
  m_listOut.addKeyListener(this);
  m_listOut.addFocusListener(this);
  m_buttonIn.addActionListener(this);
  m_buttonOut.addActionListener(this);
  m_buttonMoveUp.addActionListener(this);
  m_buttonMoveDown.addActionListener(this);
  m_buttonClearAll.addActionListener(this);
  m_buttonOk.addActionListener(this);
  m_buttonAlias.addActionListener(this);
  m_buttonSave.addActionListener(this);
  m_buttonCancel.addActionListener(this);
  m_buttonCancelAlias.addActionListener(this);
  m_textAlias.addKeyListener(this);
  m_textAlias.addFocusListener(this);


  try
  {
    //do this last so the list will have all its setup done
    LoadAvailableList();
  }
  catch (Exception e)
  {
    // On failure the lists stay partly filled and the applet is stopped.
    getAppletContext().showStatus("Init and Load error: " + e.toString());
    System.out.println("Init and Load error" + e.toString());
    stop();
  }

  m_listIn.requestFocus();
}

/**
 * <h1>paint()</h1>
 * <h2>The instance method of the applet to paint it.</h2>
 * @param g The graphics object to the painted.
 */
public void paint(Graphics g)
{
  // Draws a border one pixel inside the applet. It then either frames the alias editor area or
  // paints over that frame with the background colour, so the frame disappears when the editor
  // closes.
  super.paint(g);
  g.setColor(Color.black);
  Rectangle r = getBounds();
  g.drawRect((r.x + 1), (r.y + 1), (r.width - 2), (r.height - 2));
  // The frame extends 20 pixels past the alias label on each side and 90 pixels down, which
  // encloses the alias message, the text field and the Save and Cancel buttons below.
  r = m_labelAliasLine1.getBounds();
  r.x = (r.x - 20);
  r.y = (r.y - 1);
  r.width = (r.width + 40);
  r.height = 90;
  if (m_bChange == true)
  {
    g.drawRect(r.x, r.y, r.width, r.height);
  }
  else
  {
    // Uses the same colour choice as init, so the erased area matches the background.
    if(m_csBackColor != null)
    {
      g.setColor(stringToColor(m_csBackColor));
    }
    else
    {
      g.setColor(stringToColor("FFFFFF"));
    }
    g.fillRect((r.x - 1), (r.y - 1), (r.width + 2), (r.height + 2));
  }
}

/**
 * <h1>GetTable()</h1>
 * <h2>Returns the table prefix shown in front of a column alias.</h2>
 * @param cscolumn the column name
 * @return String
 */
private String GetTable(String cscolumn)
{
  // Picks the table prefix from the first three letters of the field name: "addrcity" gives
  // "Address.", and any unlisted prefix gives "Name.". Names shorter than three characters and
  // "Prospect Count" get no prefix. Labels are later split at their first dot, so each prefix has
  // exactly one dot, at its end.
  String ctable = "";
  if (cscolumn.length() < 3 || cscolumn.compareTo("Prospect Count") == 0)
  {
    return ctable;
  }

  String cfirst = cscolumn.substring(0, 3);
  
  if (cfirst.compareTo("act") == 0)
  {
    ctable = "Actions.";
    return ctable;
  }

  if (cfirst.compareTo("add") == 0)
  {
    ctable = "Address.";
    return ctable;
  }

  if (cfirst.compareTo("att") == 0)
  {
    ctable = "Attribute.";
    return ctable;
  }

  if (cfirst.compareTo("cor") == 0 || cfirst.compareTo("mat") == 0)
  {
    ctable = "Basic Data.";
    return ctable;
  }

  if (cfirst.compareTo("cbi") == 0)
  {
    // The custom table name is fetched once through dllcall mode 6 and cached. Dots become spaces
    // and the ends are trimmed, so the dot added after it stays the only separator in the label.
    if (m_csCustomBio == "")
    {
      m_csCustomBio = dllcall(6, "69");
      m_csCustomBio = m_csCustomBio.replace('.', ' ').trim();
    }

    ctable = m_csCustomBio + ".";
    return ctable;
  }

  if (cfirst.compareTo("cpr") == 0)
  {
    if (m_csCustomProspect == "")
    {
      m_csCustomProspect = dllcall(6, "70");
      m_csCustomProspect = m_csCustomProspect.replace('.', ' ').trim();
    }

    ctable = m_csCustomProspect + ".";
    return ctable;
  }

  if (cfirst.compareTo("don") == 0)
  {
    ctable = "Donor.";
    return ctable;
  }

  if (cfirst.compareTo("int") == 0)
  {
    ctable = "InternetAddress.";
    return ctable;
  }

  if (cfirst.compareTo("job") == 0)
  {
    ctable = "Jobs.";
    return ctable;
  }

  if (cfirst.compareTo("phn") == 0)
  {
    ctable = "Phone.";
    return ctable;
  }

  if (cfirst.compareTo("pla") == 0)
  {
    ctable = "Plangift.";
    return ctable;
  }

  if (cfirst.compareTo("pro") == 0)
  {
    ctable = "Proposal.";
    return ctable;
  }

  if (cfirst.compareTo("rat") == 0)
  {
    ctable = "Rating.";
    return ctable;
  }

  if (cfirst.compareTo("rel") == 0)
  {
    ctable = "Relation.";
    return ctable;
  }

  ctable = "Name.";
  return ctable;

}

/**
 * <h1>CreateDuplicateFields()</h1>
 * <h2>Records the columns that are saved twice, with their positions.</h2>
 */
private void CreateDuplicateFields( )
{
  // Walks m_csResultColumns one 41-character record at a time. For each field name found again in
  // a later record, it appends one entry for the current record and one for the later record.
  int npos = 0;
  int nsave1 = 0;
  String csfield = "";
  String csfield2 = "";
  while (npos < m_csResultColumns.length()
      && m_csResultColumns.charAt(npos) > ' ')
  {
    try
    {
      // Only the 10-character name is compared, not the flag, so a field saved as both code and
      // value counts as a duplicate.
      csfield = m_csResultColumns.substring(npos, (npos + 10));
      // The search starts past the current name so the record cannot find itself.
      if ((nsave1 = m_csResultColumns.indexOf(csfield, (npos + 10))) > -1)
      {
        // each entry: field name, a '0' flag and a three digit position
        m_csDuplicates = m_csDuplicates + csfield;
        m_csDuplicates = m_csDuplicates + "0";
        // Pads the offset to three digits: offset 0 gives "000", 41 gives "041" and 123 gives
        // "123", so a whole entry reads like "addrcity  0041". Twenty records end by offset 779,
        // so three digits are enough.
        if (npos < 10) m_csDuplicates = m_csDuplicates + "0";
        if (npos < 100) m_csDuplicates = m_csDuplicates + "0";
        m_csDuplicates = m_csDuplicates + Integer.toString(npos);
        csfield2 = m_csResultColumns.substring(nsave1, (nsave1 + 10));
        m_csDuplicates = m_csDuplicates + csfield2;
        m_csDuplicates = m_csDuplicates + "0";
        if (nsave1 < 10) m_csDuplicates = m_csDuplicates + "0";
        if (nsave1 < 100) m_csDuplicates = m_csDuplicates + "0";
        m_csDuplicates = m_csDuplicates + Integer.toString(nsave1);
      }
       
    } 
    catch (Exception something)
    {
    }
    // Steps by the record length; a record cut short at the end makes substring throw, and the
    // empty catch just moves on.
    npos = npos + 41;
  }
}

/**
 * <h1>LoadAvailableList()</h1>
 * <h2>Fills the available and the saved column lists.</h2>
 */
private void LoadAvailableList()
{
  // Reads the saved columns first, because the duplicate table and the saved-list placement below
  // depend on them. It then queries the catalogue for the current mode and turns each line into
  // available rows and, when saved, saved rows. Finally it orders the saved rows as the records
  // are and drops saved labels from the available list.
  String cexpr = "";
  String csrec = "";
  String csfield =  "";
  String csfield2 = "";
  String ctable = "";
  String csave = "";
  int nrow = 0;
  int nrow2 = 0;
  int nrow3 = 0;
  int nfidx = 0;
  int nfidxc = 0;
  int nfidxc2 = 0;
  int nfidxv2 = 0;
  int ndone = 0;
  int nstart = 0;

  // Get the saved columns as 41 byte records.
  csrec = dllcall(1, "");
  // Kept for CreateDuplicateFields, the placement below and the error check in the Ok handler.
  m_csResultColumns = csrec;
  CreateDuplicateFields();

  nstart = 0;

  if (m_nMode == 4)
  {
    // An optional table joins the filter only when dllcall mode 5 returns "1" for it.
    String cwhere = "table_name = 'address' or " +
                    "table_name = 'corebio' or " +
                    "table_name = 'relation'";

    cexpr = dllcall(5, "actions");
    if (cexpr.equals("1") == true)
    {
      cwhere = cwhere + " or table_name = 'actions'";
    }

    cexpr = dllcall(5, "attribute");
    if (cexpr.equals("1") == true)
    {
      cwhere = cwhere + " or table_name = 'attribute'";
    }

    cexpr = dllcall(5, "custombio");
    if (cexpr.equals("1") == true)
    {
      cwhere = cwhere + " or table_name = 'custombio'";
    }

    cexpr = dllcall(5, "customprospect");
    if (cexpr.equals("1") == true)
    {
      cwhere = cwhere + " or table_name = 'customprospect'";
    }

    cexpr = dllcall(5, "donor");
    if (cexpr.equals("1") == true)
    {
      cwhere = cwhere + " or table_name = 'donor'";
    }

    cexpr = dllcall(5, "plannedgifts");
    if (cexpr.equals("1") == true)
    {
      cwhere = cwhere + " or table_name = 'plannedgifts'";
    }

    cexpr = dllcall(5, "proposal");
    if (cexpr.equals("1") == true)
    {
      cwhere = cwhere + " or table_name = 'proposal'";
    }

    cexpr = dllcall(5, "rating");
    if (cexpr.equals("1") == true)
    {
      cwhere = cwhere + " or table_name = 'rating'";
    }

    // The server-type reply decides between the two forms of the reference test in the query.
    cexpr = dllcall(4, "");

    if (cexpr.indexOf("acle") > -1)
    {
      cexpr = "select column_name, column_alias, reference " +
               "from fieldlst where (" +
               cwhere + 
               ") and reference > ' ' order by table_name, column_alias";
      csrec = dllcall(0, cexpr);
    }
    else
    {
      cexpr = "select column_name, column_alias, reference " +
               "from fieldlst where (" +
               cwhere +
               ") and reference > '' and length = 6 order by table_name, column_alias";
      csrec = dllcall(0, cexpr);
    }
  }
  else if (m_nMode == 1 || m_nMode == 2)
  {
    String cwhere = "table_name = 'name' or " +
                    "table_name = 'address' or " +
                    "table_name = 'corebio' or " +
                    "table_name = 'relation'";

    cexpr = dllcall(5, "internetaddress");
    if (cexpr.equals("1") == true)
    {
      cwhere = cwhere + " or table_name = 'internetaddress'";
    }

    cexpr = dllcall(5, "phone");
    if (cexpr.equals("1") == true)
    {
      cwhere = cwhere + " or table_name = 'phone'";
    }

    cexpr = dllcall(5, "jobs");
    if (cexpr.equals("1") == true)
    {
      cwhere = cwhere + " or table_name = 'jobs'";
    }
    // The Prospect Count line is written in the same tab-separated form as a catalogue line, so it
    // goes through the same parsing.
    if (m_nMode == 2) //add fake prospect count to front of list
    {
      String cPC = "PCount\tProspect Count\t\t\r\n";

      cexpr = "select column_name, column_alias, reference " +
               "from fieldlst where " +
               cwhere + " order by table_name, column_alias";
      // Get the fields from the fieldlst table
      csrec = cPC + dllcall(0, cexpr);
    }
    else if (m_nMode == 1) //not staff view so check donor
    {
      cexpr = dllcall(5, "donor");
      if (cexpr.equals("1") == true)
      {
        cwhere = cwhere + " or table_name = 'donor'";
      }

      cexpr = "select column_name, column_alias, reference " +
               "from fieldlst where " +
               cwhere + " order by table_name, column_alias";
      // Get the fields from the fieldlst table
      csrec = dllcall(0, cexpr);
    }
  }
  else
  {
    // Select the name, address and corebio fields for the other modes.
    cexpr = "select column_name, column_alias, reference " +
             "from fieldlst where " +
             "table_name = 'name' or " +
             "table_name = 'address' or " +
             "table_name = 'corebio' " +
             "order by table_name, column_alias";
    csrec = dllcall(0, cexpr);
  }

  // each line holds column name, alias and reference separated by tabs
  while ((nrow = csrec.indexOf("\r\n", nstart)) > -1)
  {
    // Each line holds column name, alias and reference separated by tabs. nstart then skips the
    // "\r\n" that dllcall adds after every line.
    csfield = "";
    csfield2 = "";
    cexpr = csrec.substring(nstart, (nrow - 1));
    nstart = nrow + 2;
    try
    {
      // A line without a tab is skipped. A line with only one tab has no reference part, so
      // csfield stays empty.
      if ((nrow = cexpr.indexOf(9)) > -1)
      {
        if ((nrow2 = cexpr.indexOf(9, (nrow + 1))) > -1)
        {
          csfield = cexpr.substring(nrow2 + 1);
          // cexpr is cut back to name and alias, so cexpr.substring(nrow + 1) below is the alias
          // alone.
          cexpr = cexpr.substring(0, nrow2);
        }

        csfield2 = cexpr.substring(0, nrow);
        if (cexpr.indexOf("Prospect Count") == -1)
        {
          ctable = GetTable(csfield2);
        }
        else
        {
          ctable = "";
        }
        // the coressnum column is never offered
        if (csfield2.compareTo("coressnum") == 0)
        {
          // Skipping here also skips the City Line check, since that only follows addrcity.
          continue;
        }

        // Captured before padding, while csfield2 still equals the bare name.
        if (csfield2.compareTo("nameformn") == 0)
        {
          m_csFormattedName = ctable + cexpr.substring(nrow+1); 
        }

        // Pads to the 10 characters of the record names and keys, so "addrcity" becomes "addrcity
        // ".
        int ntemp = csfield2.length();
        while (ntemp < 10)
        {
          csfield2 = csfield2 + " ";
          ntemp++;
        }

        // Duplicates are not looked up in prospect filter mode.
        if (m_nMode != 4)
        {
          nfidxc = m_csDuplicates.indexOf(csfield2);
        }
        else
        {
          nfidxc = -1;
        }

        if (nfidxc > -1)
        {
          //a duplicate is in the list of columns twice and
          //is in the duplicates table we made
          nfidxv2 = m_csDuplicates.indexOf(csfield2 + "0");
          nfidxc2 = m_csDuplicates.indexOf(csfield2, (nfidxv2 + 10));

          //It should be on the list twice if it is on it at all.
          if (nfidxc2 > -1 && ((nfidxc2 + 13) < m_csDuplicates.length())
                           && m_csDuplicates.charAt(nfidxc2+10) == '0')
          {
            try
            {
              // The three digits after the flag are the later record's offset, and setting the
              // flag to '1' stops a later line with the same name from adding it again. The
              // record's own flag byte, at offset plus 10, then picks the value or code label.
              csave = m_csDuplicates.substring((nfidxc2 + 11), (nfidxc2 + 14));
              // mark the second occurrence as handled
              m_csDuplicates = m_csDuplicates.substring(0, (nfidxc2 + 10)) + '1'
                             + m_csDuplicates.substring((nfidxc2 + 11));
              nfidx = Integer.parseInt(csave);
              if ((m_csResultColumns.charAt(nfidx+10) == 'v'))
              {
                m_listOut.add(ctable + cexpr.substring(nrow + 1) + "(value)", -1);
                m_listOutFields.add(csfield2 + "v", -1);
              }
              else
              {
                m_listOut.add(ctable + cexpr.substring(nrow + 1) + "(code)", -1);
                m_listOutFields.add(csfield2 + "c", -1);
              }
            }
            catch (Exception something)
            {
              System.out.println("dup error: " + something);
            }
          }
        }

        //find the start position in the column list
        nfidx = m_csResultColumns.indexOf(csfield2);
        // The first record for the field, found just above, gives the saved flag. Outside prospect
        // filter mode, a field with a reference is offered twice, with keys ending 'c' and 'v';
        // other fields get one label with a blank flag.
        if ((m_nMode != 4) && (csfield.trim().length() > 0))
        {
          //both code and value fields
          m_listIn.add(ctable + cexpr.substring(nrow + 1) + "(code)", -1);
          m_listInFields.add(csfield2 + "c", -1);

          m_listIn.add(ctable + cexpr.substring(nrow + 1) + "(value)", -1);
          m_listInFields.add(csfield2 + "v", -1);
          if (nfidx > -1)
          {
            if ((m_csResultColumns.charAt(nfidx+10) == 'v'))
            {
              m_listOut.add(ctable + cexpr.substring(nrow + 1) + "(value)", -1);
              m_listOutFields.add(csfield2 + "v", -1);
            }
            else
            {
              m_listOut.add(ctable + cexpr.substring(nrow + 1) + "(code)", -1);
              m_listOutFields.add(csfield2 + "c", -1);
            }
          }
        }
        else
        {
          //only name field
          m_listIn.add(ctable + cexpr.substring(nrow + 1), -1);
          m_listInFields.add(csfield2 + " ", -1);
          if (nfidx > -1) 
          {
            m_listOut.add(ctable + cexpr.substring(nrow + 1), -1);
            m_listOutFields.add(csfield2 + " ", -1);
          }
        }
        // "Address.City Line" is a synthetic column offered right after the city field, with key
        // "zipline" padded to 11 characters.
        if (csfield2.compareTo("addrcity  ") == 0)
        {
          m_listIn.add("Address.City Line");
          m_listInFields.add("zipline    ");
        }
      }
    }
    catch (Exception something)
    {
      // do not fail on bad names
    }
  }

  // make City Line appear at the end of the saved list
  if (m_csResultColumns.indexOf("zipline") > -1)
  {
    // City Line and Prospect Count are appended here because no catalogue line carries them; the
    // placement loop below moves them to their saved rows.
    m_listOut.add("Address.City Line");
    m_listOutFields.add("zipline    ");
  }

  //stick the prospect count column on the end of the list
  if (m_csResultColumns.indexOf("Pcount") > -1)
  {
    m_listOut.add("Prospect Count");
    m_listOutFields.add("count      ");
  }

  //get the rows of all fields on the out list
  //sort the fields so the out list will be in the same order as the remote end
  int currow = 0;
  // Reorders the saved list to match the records. For record k, the row whose 11-character key
  // equals the record's first 11 characters is moved to row k, label and key together. For
  // example, records "nameformn  " then "addrcity  v" put the formatted name at row 0 and the city
  // value at row 1.
  nrow = 0;
  while((nrow < m_csResultColumns.length()) && (m_csResultColumns.charAt(nrow)  > ' '))
  {
    nrow2 = 0;
    nrow3 = 0;
    try
    {
      csfield = m_csResultColumns.substring(nrow, (nrow+11));
      while (nrow2 < m_listOutFields.getItemCount() && nrow3 == 0)
      {
        if (csfield.compareTo(m_listOutFields.getItem(nrow2)) == 0)
        {
          nrow3 = 1;
          if (nrow2 != currow)
          {
            m_listOutFields.remove(nrow2);
            m_listOutFields.add(csfield, currow);
            csfield = m_listOut.getItem(nrow2);
            m_listOut.remove(nrow2);
            m_listOut.add(csfield, currow);
          }
        }
        nrow2++;
      }
    }
    catch (Exception e)
    {
      // do nothing
    }
    currow++;
    nrow = nrow + 41;
  }

  //take the saved columns out of the available list
  currow = 0;
  // For each saved label, the first equal label is removed from the available list. A saved
  // "(code)" row therefore removes only the code label, and the "(value)" label stays on offer.
  while(currow < m_listOut.getItemCount())
  {
    ndone = 0;
    nrow3 = 0;
    while (ndone == 0 && nrow3 < m_listIn.getItemCount())
    {
      if (m_listOut.getItem(currow).compareTo(m_listIn.getItem(nrow3)) == 0)
      {
        m_listIn.remove(nrow3);
        m_listInFields.remove(nrow3);
        ndone = 1;
      }
      nrow3++;
    }
    currow++;
  }
}

/**
 * dllcall reports its failures through this status line.
 */
public void show_message(String message){
	getAppletContext().showStatus(message);
}

public void keyPressed(KeyEvent ekey)
{
  // Cuts the alias text back to its first 30 characters and puts the caret at position 29.
  if (ekey.getComponent() == m_textAlias)
  {
    //the user somehow typed more than thirty letters, so reduce the value
    if (m_textAlias.getText().length() > 30)
    {
      String sZero = m_textAlias.getText().substring(0, 30);
      m_textAlias.setText("");
      m_textAlias.setText(sZero);
      m_textAlias.setCaretPosition(29);
    }
  }

  // Any key clears the last message.
  m_labelMessage.setText("");

  if (ekey.getKeyCode() == KeyEvent.VK_ESCAPE && m_bChange == true)
  {
    SaveAlias("Cancel");
  }

  // Enter acts on the list that last had focus, and only when that list has a selection; in alias
  // mode it saves instead.
  if (ekey.getKeyCode() == KeyEvent.VK_ENTER)
  {
    if (m_bChange == false)
    {
      if (m_componentFocus.equals(m_listIn) == true && m_listIn.getSelectedIndex() > -1)
      {
        AddToList();
      }
      if (m_componentFocus.equals(m_listOut) == true && m_listOut.getSelectedIndex() > -1)
      {
        RemoveFromList();
      }
    }
    else
    {
      SaveAlias("Save");
    }
  }
}

public void keyReleased(KeyEvent ekey)
{
  int nstart;

  // jump to the next available item starting with the typed letter
  if (ekey.getComponent() == m_listIn)
  {
    // Searches forward from the current selection for the first label whose first character equals
    // the typed one, case-sensitively, without wrapping. Labels start with the table prefix, so
    // for example "P" jumps to the next "Phone." or "Plangift." row. If the selected label already
    // starts with the key, the selection stays put.
    char chkey = ekey.getKeyChar();
    boolean bfound = false;
    nstart = m_listIn.getSelectedIndex();
    if (nstart == -1)
    {
      nstart = 0;
    }
    while (nstart < m_listIn.getItemCount() && bfound == false)
    {
      char ch = m_listIn.getItem(nstart).charAt(0);
      if (chkey == ch)
      {
        bfound = true;
      }
      else
      {
        nstart++;
      }
    }
    if (bfound == true)
    {
      m_listIn.select(nstart);
    }
  }
}

public void keyTyped(KeyEvent ekey)
{
  // dummy method, but required by Java and must always exist
}

public void focusGained(FocusEvent e)
{
  Component c = e.getComponent();
  // Only lists are recorded, so pressing a button leaves m_componentFocus on the list the user was
  // working in.
  if (c instanceof List)
  {
    //remember the list last in focus
    m_componentFocus = c;
  }
}

public void focusLost(FocusEvent e)
{
  // dummy method, but required by Java and must always exist
}

public void mousePressed(MouseEvent emouse)
{
  Component c = emouse.getComponent();
  // A click on either list clears the last message.
  if (c.equals(m_listIn) || c.equals(m_listOut))
  {
    m_labelMessage.setText("");
  }
}

public void mouseReleased(MouseEvent emouse)
{
  // dummy method, but required by Java and must always exist
}

public void mouseEntered(MouseEvent emouse)
{
  // dummy method, but required by Java and must always exist
}

public void mouseExited(MouseEvent emouse)
{
  // dummy method, but required by Java and must always exist
}

public void mouseClicked(MouseEvent e)
{
  // Single clicks only select; a double-click on the available list adds and on the saved list
  // removes.
  if (e.getClickCount() < 2)
  {
    return;
  }

  Component c = e.getComponent();
  if (c.equals(m_listIn))
  {
    AddToList();
  }
  if (c.equals(m_listOut))
  {
    RemoveFromList();
  }
}

/**
 * <h1>SaveAlias()</h1>
 * <h2>Ends the alias change, saving the new alias on "Save".</h2>
 * @param caction "Save" or "Cancel"
 */
public void SaveAlias(String caction)
{
  // Closes the alias editor. "Cancel" only restores the normal controls. "Save" also writes the
  // alias to the server, renames the label in the edited list, its code or value partner and the
  // same field in the other list, and then re-sorts the available list. Failed checks return with
  // the editor still open.
  int nrow = 0;
  int nrow2 = 0;
  int nrow3 = 0;
  int nrow4 = 0;
  int nrow5 = 0;
  int ndupf = 0;
  int ndupi = 0;
  List list1;
  List list2;
  List list3;
  List list4;
  String cstr = "";
  String cfname2 = "";
  String cstr1 = "";
  String ctest = "";

  // On Save the alias must not be blank, longer than thirty characters,
  // or contain (, ' or ).

  //the user entered an empty alias

  if (m_textAlias.getText().trim().length() == 0 &&
      caction.compareTo("Save") == 0)
  {
    // The checks apply only to Save, so Cancel always closes the editor.
    HighlightMessage2("The Alias cannot be blank.");
    return;
  }
      
  //the user entered an alias greater than thirty characters
  if (m_textAlias.getText().trim().length() > 30 &&
      caction.compareTo("Save") == 0)
  {
    HighlightMessage2("The Alias cannot be greater than 30 characters.");
    return;
  }

  //the user entered a (, ) or a '
  if (((m_textAlias.getText().indexOf("'") > -1) ||
      (m_textAlias.getText().indexOf("(") > -1) ||
      (m_textAlias.getText().indexOf(")") > -1)) && caction.compareTo("Save") == 0)
  {
    HighlightMessage2("The Alias cannot contain \"(, ', )\"");
    return;
  }

  m_bChange = false;
  m_textAlias.setVisible(false);
  m_buttonSave.setVisible(false);
  m_buttonCancelAlias.setVisible(false);
  m_labelBlank1.setVisible(true);
  m_labelBlank2.setVisible(true); 
  m_labelMessage.setVisible(true);
  m_labelAliasLine1.setVisible(false);
  m_labelAliasMessage.setVisible(false);

  repaint();

  // These are exactly the listeners Change Alias removed, so each is registered once again.
  m_listIn.addActionListener(this);
  m_listIn.addMouseListener(this);
  m_listIn.addKeyListener(this);
  m_listIn.addFocusListener(this);
  m_listOut.addMouseListener(this);
  m_listOut.addActionListener(this);
  m_listOut.addKeyListener(this);
  m_listOut.addFocusListener(this);
  m_buttonIn.addActionListener(this);
  m_buttonOut.addActionListener(this);
  m_buttonMoveUp.addActionListener(this);
  m_buttonMoveDown.addActionListener(this);
  m_buttonClearAll.addActionListener(this);
  m_buttonOk.addActionListener(this);
  m_buttonAlias.addActionListener(this);
  m_buttonCancel.addActionListener(this);

  m_buttonIn.setEnabled(true);
  m_buttonOut.setEnabled(true);
  m_buttonMoveUp.setEnabled(true);
  m_buttonMoveDown.setEnabled(true);
  m_buttonClearAll.setEnabled(true);
  m_buttonOk.setEnabled(true);
  m_buttonAlias.setEnabled(true);
  m_buttonCancel.setEnabled(true);

  // m_listFocus is the list Change Alias acted on. list2 and list4 are that list and its keys;
  // list1 and list3 are the other pair.
  if (m_listFocus.equals(m_listIn))
  {
    list1 = m_listOut;
    list2 = m_listIn;
    list3 = m_listOutFields;
    list4 = m_listInFields;
  }
  else
  {
    list1 = m_listIn;
    list2 = m_listOut;
    list3 = m_listInFields;
    list4 = m_listOutFields;
  }

  list2.requestFocus();
  m_componentFocus = list2;
  
  if (caction.compareTo("Save") == 0)
  {
    // The alias goes to the server as an update keyed by the field name, after dllcall's encoding.
    // An "error" reply returns here with the editor already closed and the labels unchanged.
    cfname2 = dllcall(0, "update fieldlst set column_alias = '" +
               m_textAlias.getText().trim() + "' where column_name = '" +
               list4.getItem(m_nChangeRow).substring(0, 10).trim() + "'");
    if (cfname2.compareTo("error") == 0)
    {
      return;
    }
    // The label is rebuilt from the prefix up to and including the dot, the new alias, and the old
    // "(code)" or "(value)" suffix if present. For example, "Address.City(code)" renamed to "Town"
    // gives "Address.Town(code)".
    cstr = list2.getItem(m_nChangeRow);
    nrow5 = cstr.indexOf("(");
    list2.remove(m_nChangeRow);
    nrow2 = cstr.indexOf(".");
    if (nrow5 > -1)
    {
      list2.add(cstr.substring(0, nrow2 + 1) +
                m_textAlias.getText().trim() +
                cstr.substring(nrow5), m_nChangeRow);
    }
    else
    {
      list2.add(cstr.substring(0, nrow2 + 1) +
                m_textAlias.getText().trim(),
                m_nChangeRow);
    }

    nrow = -1;
    if (nrow5 > -1)
    {
      // In the saved list a field's code and value rows can sit anywhere, so the other row with
      // the same field name is searched for. Finding it sets ndupf, which also skips the
      // other-list step below.
      if (list2.equals(m_listOut))
      {
        cstr1 = list4.getItem(m_nChangeRow).substring(0, 10).trim();
        // Both code and value Alias on the out list must be changed
        ndupf = 0;
        nrow3 = 0;
        while (ndupf == 0 && nrow3 < list4.getItemCount())
        {
          if (nrow3 != m_nChangeRow)
          {
            ctest = list4.getItem(nrow3).substring(0, 10).trim();
            if (cstr1.compareTo(ctest) == 0)
            {
              cfname2 = list2.getItem(nrow3);
              nrow5 = cfname2.indexOf("(");
              list2.remove(nrow3);
              list2.add( cstr.substring(0, nrow2 + 1) +
                m_textAlias.getText().trim() + cfname2.substring(nrow5), nrow3);
              ndupf = 1;
            }
          }
          nrow3++;
        }
      }
      else 
      {
        // Both code and value on the in list must be updated
        // Do one before and one after the current position
        if (m_nChangeRow > 0)
        {
          // In the available list a field's code and value rows are adjacent, so only the rows
          // just before and after are checked for the old alias. nrow keeps the partner's row for
          // the re-sort below.
          cfname2 = list2.getItem(m_nChangeRow - 1);
          // cstr.substring(nrow2 + 1, nrow5) is the old alias, between the dot and the
          // parenthesis.
          if (cfname2.indexOf(cstr.substring(nrow2+1,nrow5)) > -1)
          {
            list2.remove(m_nChangeRow - 1);
            list2.add(cstr.substring(0, nrow2 + 1) +
              m_textAlias.getText().trim() + cfname2.substring(nrow5),
              m_nChangeRow - 1);
            nrow = m_nChangeRow - 1;
          }
        }
        if (m_nChangeRow < list2.getItemCount() - 1)
        {
          cfname2 = list2.getItem(m_nChangeRow + 1);
          if (cfname2.indexOf(cstr.substring(nrow2+1,nrow5)) > -1)
          {
            list2.remove(m_nChangeRow + 1);
            list2.add(cstr.substring(0, nrow2 + 1) +
              m_textAlias.getText().trim() + cfname2.substring(nrow5),
              m_nChangeRow + 1);
            nrow = m_nChangeRow + 1;
          }
        }
      }
    }

    list2.select(m_nChangeRow);
    cstr = list2.getItem(m_nChangeRow);

    // rename the same field in the other list
    nrow3 = 0;
    // Renames the first row of the other list with the same field name, keeps that row's own
    // "(code)" or "(value)" suffix, and selects it.
    while (ndupf == 0 && nrow3 < list1.getItemCount())
    {
      ctest = list3.getItem(nrow3).substring(0, 10).trim();
      if (ctest.compareTo(list4.getItem(m_nChangeRow).substring(0, 10).trim()) == 0)
      {
        cfname2 = list1.getItem(nrow3);
        list1.remove(nrow3);
        nrow5 = cstr.indexOf("(");
        if ((nrow2 = cfname2.indexOf("(code")) > -1)
        {
          list1.add(cstr.substring(0, nrow5) + "(code)", nrow3);
        }
        else if ((nrow2 = cfname2.indexOf("(value")) > -1)
        {
          list1.add(cstr.substring(0, nrow5) + "(value)", nrow3);
        }
        else
        {
          list1.add(cstr, nrow3);
        }
        list1.select(nrow3);
        ndupf = 1;
      }
      nrow3++;
    }

    //now we need to make sure that the code and value are where they need to be in the list
    if ((nrow4 = m_listIn.getSelectedIndex()) > -1)
    {
      // The available list is kept sorted by label, so the renamed row, and its partner when it is
      // in this list, may have to move. ncheck1 compares the upper of the two rows with the row
      // above, and ncheck2 compares the lower one with the row below. The defaults of 1 and -1
      // mean "in order" at the list ends.
      int ncheck1 = 1; //before
      int ncheck2 = -1; //after

      cstr = m_listIn.getItem(nrow4);
      cstr1 = m_listInFields.getItem(nrow4);
      cfname2 = "";
      ctest = "";

      // nrow holds the row of the renamed code or value partner, or -1
      if (list2.equals(m_listIn) == true && nrow > -1)
      {
        cfname2 = m_listIn.getItem(nrow).trim();
        ctest = m_listInFields.getItem(nrow);
      }
      nrow3 = nrow4;
      if ((list2.equals(m_listIn) == true) && nrow > -1 && nrow < nrow3)
      {
        nrow3 = nrow;
      }
      if (nrow3 > 0)
      {
        ncheck1 = m_listIn.getItem(nrow3).compareTo(m_listIn.getItem(nrow3 - 1));
      }
      nrow3 = nrow4;
      if ((list2.equals(m_listIn) == true) && nrow > -1 && nrow > nrow3)
      {
        nrow3 = nrow;
      }
      if (nrow3 < m_listIn.getItemCount() - 1)
      {
        ncheck2 = m_listIn.getItem(nrow3).compareTo(m_listIn.getItem(nrow3 + 1));
      }
      if (ncheck1 < 0 || ncheck2 > 0)
      {
        // Both rows are taken out, then each is inserted before the first label it sorts below, or
        // appended; the renamed row is selected. When there is no partner in this list, cfname2 is
        // empty and neither the partner removal nor the second insertion happens.
        m_listIn.remove(nrow4);
        m_listInFields.remove(nrow4);
        ndupi = 0;
        nrow3 = 0;
        while (ndupi == 0 && nrow3 < m_listIn.getItemCount())
        {
          if (cfname2.compareTo(m_listIn.getItem(nrow3).trim()) == 0)
          {
            ndupi = 1;
            m_listIn.remove(nrow3);
            m_listInFields.remove(nrow3);
          }
          nrow3++;
        }

        nrow5 = 0;
        nrow3 = 0;
        while (nrow5 == 0 && nrow3 < m_listIn.getItemCount())
        {
          if (cstr.compareTo(m_listIn.getItem(nrow3)) < 0)
          {
            nrow5 = 1;
            m_listIn.add(cstr, nrow3);
            m_listInFields.add(cstr1, nrow3);
            m_listIn.select(nrow3);
          }
          nrow3++;
        } 
        if (nrow5 == 0)
        {
          m_listIn.add(cstr);
          m_listInFields.add(cstr1);
          m_listIn.select(m_listIn.getItemCount() - 1);
        }
        if (cfname2.length() > 0)
        {
          nrow5 = 0;
          nrow3 = 0;
          while (nrow5 == 0 && nrow3 < m_listIn.getItemCount())
          {
            if (cfname2.compareTo(m_listIn.getItem(nrow3)) < 0)
            {
              nrow5 = 1;
              m_listIn.add(cfname2, nrow3);
              m_listInFields.add(ctest, nrow3);
            }
            nrow3++;
          } 
          if (nrow5 == 0)
          {
            m_listIn.add(cfname2);
            m_listInFields.add(ctest);
          }
        }
      }
    }
  }
}

private void HighlightMessage(String cstr)
{
  // The main message label is cleared by the next key press, list click or button press.
  m_labelMessage.setText("<<<            " + cstr + "            >>>");
}

private void HighlightMessage2(String cstr)
{
  // Writes to the alias editor's own message label, which is visible only while editing.
  m_labelAliasMessage.setText("<<<            " + cstr + "            >>>");
}

/**
 * <h1>AddToList()</h1>
 * <h2>Moves the selected available column to the saved columns.</h2>
 */
private void AddToList()
{
  // Moves the selected available row to the end of the saved list, keeping label and key together;
  // the callers supply the selection.
  int ndone = 0;
  int nrow = 0;
  int nrowin = 0;
  String cfield = "";
  String calias = "";
  int nlimit = 0;
  nrowin = m_listIn.getSelectedIndex();
 
  // nlimit is one below the maximum: more than 4 saved rows means 5 filter columns are already
  // there, and more than 19 means 20.
  if (m_nMode == 4)
  {
    nlimit = 4;
  }
  else
  {
    nlimit = 19;
  }
            
  if (m_listOut.getItemCount() > nlimit)
  {
    if (m_nMode == 4)
    {
      HighlightMessage("Cannot have more than 5 Prospect Filter Columns.");
    }
    else if (m_nMode == 2)
    {
      HighlightMessage("Cannot have more than 20 Staff View Columns.");
    }
    else if (m_nMode == 1)
    {
      HighlightMessage("Cannot have more than 20 Prospect List Columns.");
    }
    else
    {
      HighlightMessage("Cannot have more than 20 Search Results Columns.");
    }

    return;
            
  }

  // Field names are compared without the flag, so once a field's code is saved its value cannot be
  // added, and the other way round. For example, with "Address.City(code)" saved, adding
  // "Address.City(value)" is refused.
  cfield = m_listInFields.getItem(nrowin).substring(0, 10).trim();

  //if the name is already in the search list, then we either have value or code
  ndone = 0;
  nrow = 0;
  while (ndone == 0 && nrow < m_listOutFields.getItemCount())
  {
    calias = m_listOutFields.getItem(nrow).substring(0, 10).trim();
    if (cfield.compareTo(calias) == 0)
    {
      ndone = 1;
    }
    else
    {
      nrow++;
    }
  }

  if (ndone == 1)
  {
    cfield = m_listOut.getItem(nrow);
    if (cfield.indexOf("value") > -1)
    {
      HighlightMessage("The value for this column is already in the list. The code cannot be added.");
    }
    else
    {
      HighlightMessage("The code for this column is already in the list. The value cannot be added.");
    }

    return;
  }

  //we now can put the code or value in the out list
  m_listOut.add(m_listIn.getItem(nrowin));
  m_listOutFields.add(m_listInFields.getItem(nrowin));
  nrow = m_listOut.getItemCount() - 1;
  m_listOut.select(nrow);
  m_listIn.remove(nrowin);
  m_listInFields.remove(nrowin);
  // The selection stays on the same row, or moves to the new last row when the last row was taken.
  m_listIn.select(Math.min(nrowin, m_listIn.getItemCount() - 1));
}

/**
 * <h1>RemoveFromList()</h1>
 * <h2>Moves the selected saved column back to the available columns.</h2>
 */
private void RemoveFromList()
{
  // Moves the selected saved row back into the available list at its sorted place; the formatted
  // name always stays.
  int nrow = 0;
  int nrow2 = 0;
  int ndone = 0;
  String cfield1 = "";
  String cfield2 = "";

  //removing from the out list
  nrow = m_listOut.getSelectedIndex();

  //if this is the formatted name, it cannot be removed
  cfield1 = m_listOutFields.getItem(nrow).trim();
  // The formatted name has a blank flag, so its trimmed key is exactly "nameformn".
  if (cfield1.compareTo("nameformn") == 0)
  {
    if (m_nMode == 2) //staff view so not prospect filter
    {
      HighlightMessage("The Formatted Name cannot be removed from the Staff View List.");
    }
    else if (m_nMode == 1)
    {
      HighlightMessage("The Formatted Name cannot be removed from the Prospect List.");
    }
    else
    {
      HighlightMessage("The Formatted Name cannot be removed from the Search Results.");
    }
    return;
  }

  // After removal the selection goes to the row that took the removed row's place, or to the new
  // last row when the last one was removed. An emptied list sends focus to the Add button.
  if (nrow == m_listOut.getItemCount() - 1)
  {
    nrow2 = nrow - 1;
  }
  else
  {
    nrow2 = nrow;
  }

  cfield1 = m_listOut.getItem(nrow);
  cfield2 = m_listOutFields.getItem(nrow);
  m_listOut.remove(nrow);
  m_listOutFields.remove(nrow);

  if (m_listOut.getItemCount() > 0)
  {
    m_listOut.select(nrow2);
  }
  else
  {
    m_buttonIn.requestFocus();
  }

  //put the field back in the available list in sorted order
  ndone = 0;
  nrow = 0;
  // Inserts before the first label that sorts after this one, or appends when none does.
  while (ndone == 0 && nrow < m_listIn.getItemCount())
  {
    if (cfield1.compareTo(m_listIn.getItem(nrow)) < 0)
    {
      ndone = 1;
      m_listIn.add(cfield1, nrow);
      m_listInFields.add(cfield2, nrow);
    }
    else
    {
      nrow++;
    }
  }

  if (ndone == 0)
  {
    m_listIn.add(cfield1);
    m_listInFields.add(cfield2);
  }
}

 /**
  * <h1>RemoveAllFromList()</h1>
  * <h2>Moves every saved column back, keeping only the formatted name.</h2>
  */
public void RemoveAllFromList()
{
  // Always takes row 0 until the saved list is empty. The formatted name is dropped, and outside
  // prospect filter mode it is appended again with the label captured in LoadAvailableList, so it
  // is the only saved column left. A label already in the available list is not inserted again.
  int nrow = 0;
  int ndone = 0;
  int nstart = 0;
  String cfname =  "";
  String calias =  "";

  while (m_listOut.getItemCount() > 0)
  {
    cfname = m_listOut.getItem(nstart);
    calias = m_listOutFields.getItem(nstart);
    m_listOut.remove(nstart);
    m_listOutFields.remove(nstart);
    ndone = 0;
    //the formatted name is added back in the end
    if (calias.trim().compareTo("nameformn") == 0 ||
        calias.trim().compareTo("nameformn c") == 0)
    {
      //skip it
    }
    else
    {
      //put the item back in the other list
      nrow = 0;
      while (ndone == 0 && nrow < m_listIn.getItemCount())
      {
        if (cfname.compareTo(m_listIn.getItem(nrow)) == 0)
        {
          ndone = 1;
        }
        else if (cfname.compareTo(m_listIn.getItem(nrow)) < 0)
        {
          ndone = 1;
          m_listIn.add(cfname, nrow);
          m_listInFields.add(calias, nrow);
        }
        else
        {
          nrow++;
        }

      }
      if (ndone == 0)
      {
        m_listIn.add(cfname);
        m_listInFields.add(calias);
      }
    }
  }

  // We are not in Prospect Filter Mode.
  if (m_nMode != 4)
  {
    // put the name formatted field back into the list
    m_listOut.add(m_csFormattedName);
    m_listOutFields.add("nameformn  ");
  }
}

/**
 * Dispatches on the action command, which for a button is its label. A list's action carries the
 * item label instead, so it matches none of the button tests. Each test stands on its own, and a
 * command matches at most one of them.
 */
public void actionPerformed(ActionEvent e)
{
  int ncurrow = 0;
  String cparm = "";
  String caction = "";
  String cremotepagelist = "";
  String cstr = "";
  String cstr1 = "";
  String cstr2 = "";
  List l = new List();
  caction = e.getActionCommand();

  // when in change alias modus only the Save and Cancel button work.
  if (m_bChange == true &&
      (caction.compareTo("Save") == 0 || caction.compareTo("Cancel") == 0))
  {
    // Both Cancel buttons carry the label "Cancel". While m_bChange is set, either one closes the
    // editor here; the last block handles Cancel only when it is false.
    SaveAlias(caction);
    return;
  }

  // a list's own action (double-click, Enter) comes after its message
  if (e.getSource() instanceof Button)
  {
    m_labelMessage.setText("");
  }

  // ncurrow is reassigned by each test; Add needs a selection in the available list and Remove one
  // in the saved list.
  if ((ncurrow = m_listIn.getSelectedIndex()) > -1 && caction.compareTo("Add >>") == 0)
  {
    AddToList();
  }

  if  ((ncurrow = m_listOut.getSelectedIndex()) > -1 && caction.compareTo("<< Remove") == 0)
  {
    RemoveFromList();
  }

  // Move selected item up if not already at top.
  if ((ncurrow = m_listOut.getSelectedIndex()) > -1 && (caction.compareTo("Move Up >>") == 0))
  {
    // The label and the key rows are swapped together, so the pair stays aligned. With row 3
    // selected, Move Up puts it at row 2 and selects it; Move Down works the same way below.
    if (ncurrow > 0)
    {
      cstr = m_listOut.getItem(ncurrow);
      m_listOut.remove(ncurrow);
      m_listOut.add(cstr, ncurrow-1);
      cstr = m_listOutFields.getItem(ncurrow);
      m_listOutFields.remove(ncurrow);
      m_listOutFields.add(cstr, ncurrow-1);
      m_listOut.select(ncurrow-1);
    }
  }

  // Move selected item down if not already at bottom.
  if ((ncurrow = m_listOut.getSelectedIndex()) > -1 && (caction.compareTo("Move Down >>") == 0))
  {
    if (ncurrow < m_listOut.getItemCount() - 1)
    {
      cstr = m_listOut.getItem(ncurrow);
      m_listOut.remove(ncurrow);
      m_listOut.add(cstr, ncurrow + 1);
      cstr = m_listOutFields.getItem(ncurrow);
      m_listOutFields.remove(ncurrow);
      m_listOutFields.add(cstr, ncurrow + 1);
      m_listOut.select(ncurrow+1);
    }
  }

  //move every item in the out list into the in list

  if (caction.compareTo("<< Clear All") == 0)
  {
    // The formatted name survives Clear All outside prospect filter mode.
    RemoveAllFromList();
  }

  if (caction.compareTo("Change Alias") == 0)
  {
    // Acts on the list that last had focus, or else on a list that has a selection and was chosen
    // by an earlier Change Alias.
    if (m_componentFocus.equals(m_listIn) ||
        m_componentFocus.equals(m_listOut) ||
        m_listIn.getSelectedIndex() > -1 && m_listFocus.equals(m_listIn) ||
        m_listOut.getSelectedIndex() > -1 && m_listFocus.equals(m_listOut))
    {
      if (m_componentFocus.equals(m_listIn))
      {
        l = m_listIn;
      }
      else if (m_componentFocus.equals(m_listOut))
      {
        l = m_listOut;
      }
      else if (m_listIn.getSelectedIndex() > -1)
      {
        l = m_listIn;
      }
      else if (m_listOut.getSelectedIndex() > -1)
      {
        l = m_listOut;
      }

      m_listFocus = l;

      if ((ncurrow = l.getSelectedIndex()) == -1)
      {
        HighlightMessage("To Change a Field Alias, choose a Field from one of the lists.");
      }
      else
      {
        m_nChangeRow = ncurrow;
        //cstr is the selected item and ndot the position of the table separator
        cstr = l.getItem(ncurrow);
        // ndot is the first dot, so the part after it is the alias with any suffix; a label
        // without a dot is compared whole.
        int ndot = cstr.indexOf(".");

        //don't allow them to change city line
        if ((cstr.substring(ndot + 1).compareTo("City Line") == 0))
        {
          HighlightMessage("City Line is a reserved column, and has no Alias.");
          return;
        }

        // Enters alias mode. It shows the editor, hides the instructions, and removes the
        // listeners of and disables every other list and button, so only the alias field, Save,
        // the alias Cancel and the keys act until SaveAlias runs.
        m_bChange = true;
        m_buttonSave.setVisible(true);
        m_buttonCancelAlias.setVisible(true);
        m_textAlias.setVisible(true);
        m_labelBlank1.setVisible(false);
        m_labelBlank2.setVisible(false);
        m_labelMessage.setVisible(false);
        m_labelAliasLine1.setVisible(true);
        m_labelAliasMessage.setVisible(true);

        m_listIn.removeActionListener(this);
        m_listIn.removeMouseListener(this);
        m_listIn.removeKeyListener(this);
        m_listIn.removeFocusListener(this);
        m_listOut.removeMouseListener(this);
        m_listOut.removeActionListener(this);
        m_listOut.removeKeyListener(this);
        m_listOut.removeFocusListener(this);
        m_buttonIn.removeActionListener(this);
        m_buttonOut.removeActionListener(this);
        m_buttonMoveUp.removeActionListener(this);
        m_buttonMoveDown.removeActionListener(this);
        m_buttonClearAll.removeActionListener(this);
        m_buttonOk.removeActionListener(this);
        m_buttonCancel.removeActionListener(this);
        m_buttonAlias.removeActionListener(this);

        m_buttonIn.setEnabled(false);
        m_buttonOut.setEnabled(false);
        m_buttonMoveUp.setEnabled(false);
        m_buttonMoveDown.setEnabled(false);
        m_buttonClearAll.setEnabled(false);
        m_buttonOk.setEnabled(false);
        m_buttonAlias.setEnabled(false);
        m_buttonCancel.setEnabled(false);
                
        // The alias starts after the table separator; drop the (code) or
        // (value) that is sometimes at the end.
        ndot = cstr.indexOf("(");

        if (ndot > -1)
        {
          // The start index reduces to the position after the first dot, so "Address.City(code)"
          // fills the field with "City".
          m_textAlias.setText(cstr.substring(ndot -(ndot - (cstr.indexOf(".") + 1)), ndot));
        }
        else
        {
          m_textAlias.setText(cstr.substring(cstr.indexOf(".") + 1));
        }

        m_textAlias.selectAll();
        m_textAlias.requestFocus();

        m_labelAliasLine1.setText
          ("This function updates the Alias column in the Field List.");
        m_labelAliasMessage.setText("Change the Alias Value and click Save, or click Cancel.");

        repaint();
      }
    }
  }

  //Save the column settings
  if (caction.compareTo("Ok") == 0)
  {
    // Builds one 41-character record per saved row, in list order: the 11-character key, then the
    // alias taken from after the dot and before any parenthesis, padded to 30. For example,
    // "Address.City(code)" with key "addrcity  c" gives "addrcity  cCity" followed by 26 spaces.
    // ndone notes whether the formatted name is present.
    int ndone = 0;
    int nrow = 0;
    while (nrow < m_listOut.getItemCount())
    {
      String cfield = m_listOutFields.getItem(nrow);
      if (cfield.trim().compareTo("nameformn") == 0)
      {
        ndone = 1;
      }

      // each column: field name followed by its alias padded to 30
      if (m_listOut.getItem(nrow).trim().compareTo("Prospect Count") == 0)
      {
        // Prospect Count is written with the key "PCount" padded to 11 and its own name as the
        // alias.
        cparm = cremotepagelist + "PCount     ";
        cstr = "Prospect Count";
        int ntemp = cstr.length();
        while (ntemp++ < 30)
          cstr = cstr + " ";
        cremotepagelist = cparm + cstr;
      }
      else
      {
        cparm = cremotepagelist + cfield;
        cstr1 = m_listOut.getItem(nrow).trim();
        cstr2 = cstr1.substring(cstr1.indexOf(".") + 1);
        int nparen = cstr2.indexOf("(");
        if (nparen > -1)
        {
          cstr2 = cstr2.substring(0, nparen);
        }
        int ntemp = cstr2.length();
        while (ntemp++ < 30)
          cstr2 = cstr2 + " ";
        cremotepagelist = cparm + cstr2;
      }
      nrow++;
    }

    // Modes 0 to 3 require the formatted name; prospect filter mode does not.
    if (ndone == 0 && m_nMode < 4)
    {
      HighlightMessage("The Formatted Name column must be in the Saved Columns list.");
      return;
    }
    else
    {
      // stay on the page when the saved columns could not be read or saved
      if (m_csResultColumns.compareTo("error") != 0 &&
          dllcall(2, cremotepagelist).compareTo("error") != 0)
      {
        // The url page is opened only after both the load and the save succeeded.
        dllcall(3, "");
      }
    }
  }

  if (caction.compareTo("Cancel") == 0 && m_bChange == false)
  {
    // Leaves for the url page without saving.
    dllcall(3, "");
  }
}

/**
 * Encodes a parameter one character at a time: spaces become "~", "&" becomes "|" and "#" becomes
 * "^", characters that would otherwise split or end the query string. With flag true, single
 * quotes are doubled; dllcall passes false. For example, "a b&c" becomes "a~b|c".
 */
public String ReplaceBlanks(String inst, boolean flag)
{
  int i = inst.length();
  String inst2 = "";
  for (int j = 0; j < i; j++)
  {
    if (inst.charAt(j) == ' ')
    {
      inst2 += "~";
    }
    else if (inst.charAt(j) == '&')
    {
      inst2 += "|";
    }
    else if (inst.charAt(j) == '#')
    {
      inst2 += "^";
    }
    else if (flag && inst.charAt(j) == '\'')
    {
      inst2 += "''";
    }
    else
    {
      inst2 += inst.charAt(j);
    }  
  }

  return inst2;
}

/**
 * <h1>dllcall()</h1>
 * <h2>This is a master dispatcher for many purposes.</h2>
 * @param mode
 * @param param
 * @return String
 */
public String dllcall
  (int mode, String param)
{
  // Builds one request URL from the code base and the mode and reads the reply line by line. It
  // returns the collected text, "" for mode 3, or "error" after reporting any failure to the
  // status line and the console.
  URL url1;
  URLConnection urlconn1;
  BufferedReader datain;
  String rec;
  String instring = this.getCodeBase().toString();
  String outstring = "";
  String curl = "";
  // Every param is encoded, including the statement text of mode 0 and the column records of mode
  // 2.
  param = ReplaceBlanks(param, false);
    
  switch (mode)
  {
    // Mode 0 runs a statement and returns its rows. Modes 1 and 2 read and write the saved columns
    // for m_nMode. Mode 3 opens the url page, 4 asks for the server type, 5 counts active options
    // for a table name and 6 reads a table's display name.
    case 0:
      curl = instring + 
             "../../scripts/mill/millsys.dll?CallExecuteStatementTab?User=" +
             m_csLogin +
             "&Mode=0&ParamString=" + param;
      break;
    case 1:
      // Get the saved columns
	curl = instring + "../../scripts/mill/millsys.dll?GetSearchColumns?User=" +
               m_csLogin + "&Mode=" + m_nMode;
      break;
    case 2:
      curl = instring + "../../scripts/mill/millsys.dll?SetSearchColumns?" +
             "User=" + m_csLogin + "&" + "Mode=" + m_nMode +
             "&Columns=" + param;
      break;
    case 3:
      curl = instring + "../../" + m_csURL;
      break;
    case 4:
      curl = instring + "../../scripts/mill/millsys.dll?GetServerType?" +
             "gstLogin=" + m_csLogin;
      break;
    case 5:
      // This statement is written with "~" for its spaces already, the form ReplaceBlanks gives,
      // while the encoded table name is added in quotes.
      curl = instring + "../../scripts/mill/millsys.dll?" +
             "CallExecuteStatementTab?" +
             "User=" + m_csLogin + "&" + "Mode=0" + "&ParamString=" +
             "select~count(options_tablenum)~from~table_options~where~" +
             "options_name~=~'" + param + "'~and~options_removed~=~'0'";
      break;
        
    case 6: // Used to get a table name - for example for External calls
      curl = instring + "../../scripts/mill/millsys.dll?CallExecuteStatementTab?" +
             "User=" + m_csLogin + "&" + "Mode=0" + "&ParamString=" +
		      "select~options_display~from~table_options~where~options_tablenum~=~'" +
             param + "'";
      break;
  }

  try
  {
    url1 = new URL(curl);
  }
  catch (MalformedURLException ex)
  {
    this.show_message("URL Error: " + curl + ex);
    System.out.println("Error -- URL: " + curl + ex);
    return "error";
  }

  try
  {
    urlconn1 = url1.openConnection();
  }
  catch (IOException ex)
  {
    this.show_message("Connection Error: " + curl + ex);
    System.out.println("Error -- openconnection: " + curl + ex);
    return "error";
  }

  // Caching is off so each call sees current server data.
  urlconn1.setUseCaches(false);

  // Mode 3 never reads a reply; the browser loads the page into m_csTarget.
  if (mode == 3)
  {
    getAppletContext().showDocument(url1, m_csTarget);
    return "";
  }

  try
  {
    datain = new BufferedReader(new InputStreamReader(urlconn1.getInputStream()));
  }
  catch (IOException ex)
  {
    this.show_message("Stream Error: " + curl + ex);
    System.out.println("Error -- datainputstream: " + curl + ex);
    return "error";
  }

  try
  {
  do
  {
    try
    {
      rec = datain.readLine();
    }
    catch (IOException ex)
    {
      this.show_message("readline Error: " + curl + ex);
      System.out.println("Error -- readline: " + curl + ex);
      return "error";
    }
            
    if (rec != null)
    {
      String b = "";
            
      if (rec.length() > 4)
      {
        b = rec.substring(0, 5);
      }
            
    // A line starting with "*", or one starting with "Error", marks a failure. The line goes to
    // the status bar and the call returns "error", the string every caller tests for.
    if ((rec.charAt(0) == '*'
         && (mode != 19 && mode != 17 && mode != 23) || b.length() > 4 && b.compareTo("Error") == 0))
    {
      if (mode != 10 || param.indexOf("drop table") == -1)
      {
        //here is where get the error from the datain record
        this.show_message(rec);
        System.out.println("Error running: " + mode + "==" + curl);
        System.out.println("Error -- ODBC error: " + curl + rec);
        return "error"; //message already sent to user
      }
    }
   
    //we are interested in the data from most of these
    switch (mode)
    {
      // Modes 0, 1, 4 and 6 keep whole lines, and mode 5 keeps only the first character of each
      // line. Mode 2 keeps nothing but line breaks.
      case 0:
      case 1:
      case 4:
      case 6:
        outstring = outstring + rec;
        break;
      case 5:
        outstring = outstring + rec.substring(0, 1);
        break;
      }

      // Modes 5 and 6 join lines without breaks so their single value compares directly. The other
      // modes end every line with "\r\n", which LoadAvailableList splits on.
      if (mode != 5) {
	      if (mode != 6) {
	    	  outstring = outstring + "\r\n";
	      }
      }
    }
  }
    while (rec != null);
  }
  catch (Exception ex)
  {
    // An exception inside the loop, such as charAt on an empty line, stops reading, and the text
    // gathered so far is returned.
    System.out.println("dllcall do while exception: " + ex);
  }
  finally
  {
    // Runs on every path once the stream is open, including the early "error" returns inside the
    // loop.
    try
    {
      datain.close();
    }
    catch (IOException ex)
    {
      // nothing more to release
    }
  }
    return outstring;
}
}
