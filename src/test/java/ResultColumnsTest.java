/*
 * Each test starts a server on a free port, backed by a fresh in-memory H2 database, and opens
 * ResultColumns in a frame that is never shown. Proxied AppletStub and AppletContext objects
 * answer parameters and the code base, and they record showStatus and showDocument calls. Clicks,
 * keys and focus are simulated by calling the applet's own listeners directly. The checks cover
 * list contents, the message labels, the rows in the database and the pages shown. Components are
 * reached by their index in the order init adds them. A second connection to the same named
 * database lets a test read or change rows behind the applet's back.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Label;
import java.awt.List;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs of ResultColumns, each driven through the applet's own listeners against
 * the stubs/ server; the test plays only the host's part (AppletStub, AppletContext).
 */
class ResultColumnsTest
{
/**
 * Static so that it survives JUnit's new instance per test; each test gets its own database name,
 * and rows changed by one test never reach the next.
 */
private static int s_nDatabase = 0;
/**
 * Passed as the "url" parameter; Ok and Cancel are expected to show the code base + "../../" +
 * this text.
 */
private static final String URL = "mill/search.html?User=demo";
/**
 * The columns Available Columns lists in mode 0, in the applet's order; tests remove the saved
 * ones from a copy to get the expected list.
 */
private static final java.util.List<String> MODE0 = Arrays.asList(
  "Address.City", "Address.City Line", "Address.State(code)", "Address.State(value)",
  "Address.Street", "Address.Zip", "Basic Data.Birth Date", "Basic Data.Gender(code)",
  "Basic Data.Gender(value)", "Basic Data.Marital Status(code)",
  "Basic Data.Marital Status(value)", "Name.First Name", "Name.Formatted Name",
  "Name.Last Name", "Name.Prefix(code)", "Name.Prefix(value)");

private String m_csBase;
private Connection m_db;
private Frame m_frame;
private ResultColumns m_app;
private List m_listIn;
private List m_listOut;
private TextField m_textAlias;
/**
 * Filled by the AppletContext proxy, in call order, and emptied on every open.
 */
private final java.util.List<String> m_status = new ArrayList<>();
private final java.util.List<String> m_documents = new ArrayList<>();

@BeforeEach
void startServer() throws Exception
{
  // Gives "mem:rc1", "mem:rc2", and so on; a new name has no FIELDLST table, so the server loads
  // its schema and sample rows into it.
  String csdb = "mem:rc" + (++s_nDatabase);
  // Port 0 lets the system choose a free port.
  MillSysServer server = new MillSysServer(0, csdb, Paths.get("target"));
  m_csBase = "http://localhost:" + server.getPort() + "/mill/applets/";
  // The same database name reaches the rows the server answers from, so tests can check saves and
  // break tables.
  m_db = DriverManager.getConnection("jdbc:h2:" + csdb);
}

@AfterEach
void closeApplet()
{
  // Null when the test never opened the applet.
  if (m_frame != null)
  {
    m_frame.dispose();
  }
}

// --- the host's part -------------------------------------------------------------

/** Starts the applet in a (not shown) frame as the host does, as user demo. */
private void open(String csmode)
{
  // A test may open several times; dropping the old frame and records first means the assertions
  // see only this applet's calls.
  closeApplet();
  m_status.clear();
  m_documents.clear();
  // Map.get gives null for any other parameter name, as a host does for a missing parameter.
  Map<String, String> params = Map.of("Mode", csmode, "url", URL, "background", "E0E8F0");
  AppletContext context = (AppletContext) Proxy.newProxyInstance(
    getClass().getClassLoader(), new Class<?>[] {AppletContext.class}, (p, m, a) ->
    {
      // Every other AppletContext method returns null.
      if (m.getName().equals("showStatus")) m_status.add((String) a[0]);
      // Kept as text so it can be compared with the code base string joined to "../../" and URL.
      if (m.getName().equals("showDocument")) m_documents.add(a[0].toString());
      return null;
    });
  AppletStub stub = (AppletStub) Proxy.newProxyInstance(
    getClass().getClassLoader(), new Class<?>[] {AppletStub.class}, (p, m, a) ->
    {
      // Methods not listed, such as getDocumentBase, answer null.
      switch (m.getName())
      {
        case "getCodeBase": return new URL(m_csBase);
        case "getParameter": return params.get(a[0]);
        case "getAppletContext": return context;
        case "isActive": return true;
        default: return null;
      }
    });
  m_app = new ResultColumns();
  m_frame = new Frame();
  m_frame.add(m_app);
  // Makes the frame and the applet displayable without showing them.
  m_frame.addNotify();
  // Must come before init, because init reads its parameters and code base through the stub.
  m_app.setStub(stub);
  m_app.init();
  // Indexes follow the order init adds components (1 and 3 the lists, 17 the alias field); a
  // change there makes these casts throw ClassCastException.
  m_listIn = (List) m_app.getComponent(1);
  m_listOut = (List) m_app.getComponent(3);
  m_textAlias = (TextField) m_app.getComponent(17);
  // Matches the state after a first click, with focus on Available Columns.
  focus(m_listIn);
}

private void focus(List list)
{
  // The frame is never shown, so no real focus events arrive; the listeners are called directly
  // instead.
  for (FocusListener l : list.getFocusListeners())
  {
    l.focusGained(new FocusEvent(list, FocusEvent.FOCUS_GAINED));
  }
}

/** A click on an item: it is selected and its list has the focus. */
private void pick(List list, String csitem)
{
  // The item must be in the list; the index comes from its text.
  list.select(items(list).indexOf(csitem));
  focus(list);
}

/** Clicks every shown button with this label (the listeners it has now). */
private void press(String cslabel)
{
  for (Component c : m_app.getComponents())
  {
    // Two buttons are labelled Cancel, one for the alias edit and one for the page; the isVisible
    // check picks whichever is shown at that moment.
    if (c instanceof Button && ((Button) c).getLabel().equals(cslabel) && c.isVisible())
    {
      for (ActionListener l : ((Button) c).getActionListeners())
      {
        l.actionPerformed(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, cslabel));
      }
    }
  }
}

/** The list's own action, which the host sends after a double-click or Enter. */
private void listAction(List list)
{
  for (ActionListener l : list.getActionListeners())
  {
    // The command string is the selected item, as AWT sends it.
    l.actionPerformed(new ActionEvent(list, ActionEvent.ACTION_PERFORMED, list.getSelectedItem()));
  }
}

private void doubleClick(List list)
{
  for (MouseListener l : list.getMouseListeners())
  {
    // Click count 2 at (5, 5); the listeners see the double-click before the list's action
    // follows.
    l.mouseClicked(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
  }
  listAction(list);
}

private void key(Component c, int ncode, char ch)
{
  for (KeyListener l : c.getKeyListeners())
  {
    // No keyTyped is sent; only key-pressed and key-released listeners are called.
    l.keyPressed(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, ncode, ch));
    l.keyReleased(new KeyEvent(c, KeyEvent.KEY_RELEASED, 0, 0, ncode, ch));
  }
  // Enter on a list also fires the list's action, as the host would.
  if (c instanceof List && ncode == KeyEvent.VK_ENTER)
  {
    listAction((List) c);
  }
}

// --- what comes back -------------------------------------------------------------

private static java.util.List<String> items(List list)
{
  return Arrays.asList(list.getItems());
}

private static java.util.List<String> sorted(java.util.List<String> list)
{
  // Copies the list so the original order stays, letting a test check that the list is kept
  // alphabetical.
  java.util.List<String> copy = new ArrayList<>(list);
  copy.sort(null);
  return copy;
}

/** The text of the label that init adds as the applet's ncomponent-th component. */
private String label(int ncomponent)
{
  return ((Label) m_app.getComponent(ncomponent)).getText();
}

private String message()
{
  // Label 16 holds the page's messages; label 15 holds the alias editor's.
  return label(16);
}

private String aliasMessage()
{
  return label(15);
}

private static String record(String csfield, String csflag, String csalias)
{
  // Builds one stored column entry: the field padded to 10 characters, a flag of "c", "v" or
  // blank, and the alias padded to 30. For example, ("addrcity", " ", "City") gives 41 characters,
  // with 26 spaces after City.
  return String.format("%-10s%s%-30s", csfield, csflag, csalias);
}

private String query(String cssql, String... args) throws Exception
{
  PreparedStatement ps = m_db.prepareStatement(cssql);
  for (int n = 0; n < args.length; n++)
  {
    ps.setString(n + 1, args[n]);
  }
  ResultSet rs = ps.executeQuery();
  // Only the first column of the first row is read; null when no row matches.
  return rs.next() ? rs.getString(1) : null;
}

private String stored(String csmode) throws Exception
{
  // The user is fixed to demo, matching User=demo in URL.
  return query("select columns from search_columns where user_name = 'demo' and mode = ?", csmode);
}

/**
 * Updates only; if demo has no row for the mode, nothing changes and no error is raised.
 */
private void store(String csmode, String cscolumns) throws Exception
{
  PreparedStatement ps = m_db.prepareStatement(
    "update search_columns set columns = ? where user_name = 'demo' and mode = ?");
  ps.setString(1, cscolumns);
  ps.setString(2, csmode);
  ps.executeUpdate();
}

private String alias(String cscolumn) throws Exception
{
  return query("select column_alias from fieldlst where column_name = ?", cscolumn);
}

// --- the jobs --------------------------------------------------------------------

@Test
void opensEachModeWithItsTablesOptionsAndSavedColumns() throws Exception
{
  open("0");
  java.util.List<String> saved = Arrays.asList("Name.Formatted Name", "Address.State(value)",
                                               "Address.City");
  // The saved order comes from the stored row, not from the MODE0 order.
  assertEquals(saved, items(m_listOut));
  java.util.List<String> available = new ArrayList<>(MODE0);
  available.removeAll(saved);
  assertEquals(available, items(m_listIn));
  // Labels 12 and 14 carry the mode's title.
  assertTrue(label(12).contains("Search Columns") && label(14).contains("Search Columns"));

  open("1");
  assertEquals(Arrays.asList("Name.Formatted Name", "Relation.Relation Type(code)"), items(m_listOut));
  // In mode 1, Available Columns is kept in alphabetical order.
  assertEquals(sorted(items(m_listIn)), items(m_listIn));
  for (String csitem : new String[] {"Donor.Donor Status(value)", "InternetAddress.Email",
                                     "Jobs.Job Title", "Phone.Phone Type(code)", "Relation.Related Name"})
  {
    assertTrue(items(m_listIn).contains(csitem), csitem);
  }
  assertTrue(label(12).contains("Prospect List Columns"));

  open("2");
  assertEquals(Arrays.asList("Prospect Count", "Name.Formatted Name"), items(m_listOut));
  assertTrue(items(m_listIn).contains("Jobs.Employer"));
  // Mode 2 offers no Donor columns at all.
  assertFalse(items(m_listIn).stream().anyMatch(cs -> cs.startsWith("Donor.")));
  assertTrue(label(12).contains("Staff View Columns"));

  open("3");
  assertTrue(label(14).contains("ADE Search Results Columns"));

  // only columns with a reference (and length 6), no code and value; rating is removed
  open("4");
  assertEquals(Arrays.asList("Address.State"), items(m_listOut));
  assertEquals(Arrays.asList("Actions.Action Type", "Attribute.Attribute", "Basic Data.Gender",
                             "Cust  Bio.Interest", "Cust  Prospect.Level", "Donor.Donor Status",
                             "Plangift.Vehicle", "Proposal.Stage", "Relation.Relation Type"),
               items(m_listIn));
  assertTrue(label(12).contains("Prospect Filter Columns"));

  // a column saved twice, as code and as value, shows twice in its saved order
  store("0", record("nameformn", " ", "Formatted Name") + record("addrstate", "c", "State") +
             record("addrcity", " ", "City") + record("addrstate", "v", "State"));
  open("0");
  assertEquals(Arrays.asList("Name.Formatted Name", "Address.State(code)", "Address.City",
                             "Address.State(value)"), items(m_listOut));
  // The code half is already saved, so it is no longer offered.
  assertFalse(items(m_listIn).contains("Address.State(code)"));
}

@Test
void addsAColumnUnlessRefused() throws Exception
{
  open("0");
  // Covers the three ways to add a column: the button, a double-click and Enter.
  pick(m_listIn, "Address.Zip");
  press("Add >>");
  pick(m_listIn, "Address.Street");
  doubleClick(m_listIn);
  pick(m_listIn, "Name.First Name");
  key(m_listIn, KeyEvent.VK_ENTER, '\n');
  assertEquals(Arrays.asList("Name.Formatted Name", "Address.State(value)", "Address.City",
                             "Address.Zip", "Address.Street", "Name.First Name"), items(m_listOut));
  // The column added last, at index 5, is left selected.
  assertEquals(5, m_listOut.getSelectedIndex());
  assertFalse(items(m_listIn).contains("Address.Zip"));

  // the other half of a saved column; the message stays after the list's own action
  pick(m_listIn, "Address.State(code)");
  doubleClick(m_listIn);
  assertTrue(message().contains("The value for this column is already in the list. The code cannot be added."));
  assertTrue(items(m_listIn).contains("Address.State(code)"));

  open("1");
  pick(m_listIn, "Relation.Relation Type(value)");
  press("Add >>");
  assertTrue(message().contains("The code for this column is already in the list. The value cannot be added."));

  // no more than 20 columns, 5 in mode 4
  for (int n = 0; n < 19; n++)
  {
    // Focus has stayed on Available Columns since open. Value items are skipped, because adding
    // one whose code was just added is refused. Two saved columns plus 18 adds reach 20, so the
    // 19th press is refused.
    m_listIn.select(items(m_listIn).indexOf(
      items(m_listIn).stream().filter(cs -> !cs.endsWith("(value)")).findFirst().get()));
    press("Add >>");
  }
  assertEquals(20, m_listOut.getItemCount());
  assertTrue(message().contains("Cannot have more than 20 Prospect List Columns."));

  open("4");
  for (int n = 0; n < 5; n++)
  {
    // Mode 4 starts with one saved column, so four adds reach 5 and the fifth is refused.
    pick(m_listIn, m_listIn.getItem(0));
    press("Add >>");
  }
  assertEquals(5, m_listOut.getItemCount());
  assertTrue(message().contains("Cannot have more than 5 Prospect Filter Columns."));
}

@Test
void removesAColumnButNotTheFormattedName() throws Exception
{
  open("0");
  // Removes one column with the button and another with a double-click.
  pick(m_listOut, "Address.City");
  press("<< Remove");
  pick(m_listOut, "Address.State(value)");
  doubleClick(m_listOut);
  assertEquals(Arrays.asList("Name.Formatted Name"), items(m_listOut));
  java.util.List<String> available = new ArrayList<>(MODE0);
  available.remove("Name.Formatted Name");
  // Removed columns return to their places in the MODE0 order, not to the end.
  assertEquals(available, items(m_listIn));

  pick(m_listOut, "Name.Formatted Name");
  // Enter on Formatted Name is refused, just as the button would be.
  key(m_listOut, KeyEvent.VK_ENTER, '\n');
  assertEquals(Arrays.asList("Name.Formatted Name"), items(m_listOut));
  assertTrue(message().contains("The Formatted Name cannot be removed from the Search Results."));
}

@Test
void movesASavedColumnUpAndDownWithinTheEnds()
{
  open("0");
  pick(m_listOut, "Address.City");
  // From index 2, presses go to 1, then 0; the third press at the top changes nothing.
  press("Move Up >>");
  press("Move Up >>");
  press("Move Up >>");
  assertEquals(Arrays.asList("Address.City", "Name.Formatted Name", "Address.State(value)"),
               items(m_listOut));
  assertEquals(0, m_listOut.getSelectedIndex());
  // From index 0, presses go to 1, then 2; the third press at the bottom changes nothing.
  press("Move Down >>");
  press("Move Down >>");
  press("Move Down >>");
  assertEquals(Arrays.asList("Name.Formatted Name", "Address.State(value)", "Address.City"),
               items(m_listOut));
  assertEquals(2, m_listOut.getSelectedIndex());
}

@Test
void clearsAllButTheFormattedName()
{
  open("0");
  press("<< Clear All");
  assertEquals(Arrays.asList("Name.Formatted Name"), items(m_listOut));
  java.util.List<String> available = new ArrayList<>(MODE0);
  available.remove("Name.Formatted Name");
  assertEquals(available, items(m_listIn));

  open("4");
  press("<< Clear All");
  assertEquals(0, m_listOut.getItemCount());
  // Mode 4 keeps no Formatted Name, so its one saved column goes back as well: 9 available plus
  // Address.State makes 10.
  assertEquals(10, m_listIn.getItemCount());
}

@Test
void changesAnAliasInBothListsUnlessRefused() throws Exception
{
  open("0");
  press("Change Alias");
  assertTrue(message().contains("To Change a Field Alias, choose a Field from one of the lists."));
  pick(m_listIn, "Address.City Line");
  press("Change Alias");
  assertTrue(message().contains("City Line is a reserved column, and has no Alias."));

  // A snapshot used to show that Cancel changes nothing.
  java.util.List<String> before = items(m_listIn);
  pick(m_listIn, "Basic Data.Gender(value)");
  press("Change Alias");
  assertTrue(m_textAlias.isVisible());
  assertEquals("Gender", m_textAlias.getText());
  // Component 4 stays disabled while the alias field is open.
  assertFalse(m_app.getComponent(4).isEnabled());
  m_textAlias.setText(" ");
  press("Save");
  assertTrue(aliasMessage().contains("The Alias cannot be blank."));
  // 31 characters, one over the limit.
  m_textAlias.setText("A".repeat(31));
  press("Save");
  assertTrue(aliasMessage().contains("The Alias cannot be greater than 30 characters."));
  m_textAlias.setText("Sex (M/F)");
  press("Save");
  assertTrue(aliasMessage().contains("The Alias cannot contain"));
  // Cancel leaves all as it was, even with a ( in the field
  press("Cancel");
  assertFalse(m_textAlias.isVisible());
  assertEquals(before, items(m_listIn));
  // The database alias is unchanged after the refused saves and the Cancel.
  assertEquals("Gender", alias("coregender"));
  // The alias Cancel must not show a page, unlike the page's own Cancel.
  assertTrue(m_documents.isEmpty());

  // Escape, then Change Alias again on the same column; Enter saves once
  press("Change Alias");
  // Character 27 is the escape character.
  key(m_textAlias, KeyEvent.VK_ESCAPE, (char) 27);
  assertFalse(m_textAlias.isVisible());
  press("Change Alias");
  m_textAlias.setText("Sex");
  key(m_textAlias, KeyEvent.VK_ENTER, '\n');
  assertFalse(m_textAlias.isVisible());
  assertEquals("Sex", alias("coregender"));
  // Both halves are renamed, and the list is still sorted.
  assertEquals(sorted(items(m_listIn)), items(m_listIn));
  assertTrue(items(m_listIn).containsAll(Arrays.asList("Basic Data.Sex(code)", "Basic Data.Sex(value)")));
  // The save leaves Saved Columns as it was, with three entries.
  assertEquals(3, m_listOut.getItemCount());

  // from Saved Columns: the other half in Available Columns is renamed too, kept sorted
  pick(m_listOut, "Address.State(value)");
  press("Change Alias");
  m_textAlias.setText("Province");
  press("Save");
  assertEquals("Province", alias("addrstate"));
  assertEquals("Address.Province(value)", m_listOut.getItem(1));
  assertTrue(items(m_listIn).contains("Address.Province(code)"));
  assertEquals(sorted(items(m_listIn)), items(m_listIn));

  // an alias the server does not save is not shown as saved
  m_db.createStatement().execute("drop table fieldlst");
  press("Change Alias");
  m_textAlias.setText("Region");
  press("Save");
  // The old name stays because the server answered an error.
  assertEquals("Address.Province(value)", m_listOut.getItem(1));
}

@Test
void okSavesTheColumnsAndShowsTheCallingPage() throws Exception
{
  open("0");
  pick(m_listIn, "Basic Data.Gender(code)");
  press("Add >>");
  // Gender(code) lands at index 3 at the end; Move Up puts it at 2, ahead of City, which is the
  // order the stored record shows.
  press("Move Up >>");
  press("Ok");
  assertEquals(record("nameformn", " ", "Formatted Name") + record("addrstate", "v", "State") +
               record("coregender", "c", "Gender") + record("addrcity", " ", "City"), stored("0"));
  // Exactly one page is shown, and only after the save.
  assertEquals(Arrays.asList(m_csBase + "../../" + URL), m_documents);
  open("0");
  assertEquals(Arrays.asList("Name.Formatted Name", "Address.State(value)",
                             "Basic Data.Gender(code)", "Address.City"), items(m_listOut));

  // refused without the Formatted Name
  store("0", record("addrcity", " ", "City"));
  open("0");
  press("Ok");
  assertTrue(message().contains("The Formatted Name column must be in the Saved Columns list."));
  assertTrue(m_documents.isEmpty());

  // a save the server refuses stays on the page
  pick(m_listIn, "Name.Formatted Name");
  press("Add >>");
  // With the table gone, the save's answer is an error, and no page may follow.
  m_db.createStatement().execute("drop table search_columns");
  press("Ok");
  assertTrue(m_documents.isEmpty());
}

@Test
void cancelShowsTheCallingPageWithoutSaving() throws Exception
{
  String cssaved = stored("0");
  open("0");
  press("<< Clear All");
  press("Cancel");
  // Cancel must leave the stored row untouched, even after Clear All.
  assertEquals(cssaved, stored("0"));
  assertEquals(Arrays.asList(m_csBase + "../../" + URL), m_documents);
}

@Test
void typedLetterSelectsTheNextAvailableColumn()
{
  open("0");
  key(m_listIn, KeyEvent.VK_B, 'B');
  // B selects the first available item that starts with B.
  assertEquals("Basic Data.Birth Date", m_listIn.getSelectedItem());
  key(m_listIn, KeyEvent.VK_N, 'N');
  assertEquals("Name.First Name", m_listIn.getSelectedItem());
  // No item after Name.First Name starts with A and the selection stays put, so the search does
  // not wrap to the top.
  key(m_listIn, KeyEvent.VK_A, 'A');
  assertEquals("Name.First Name", m_listIn.getSelectedItem());
}

@Test
void serverErrorsShowInTheStatusLine() throws Exception
{
  // The stored columns text is itself an error line, so the applet shows it in the status line
  // instead of parsing it into columns.
  store("0", "Error: no columns for demo");
  open("0");
  assertEquals(Arrays.asList("Error: no columns for demo"), m_status);
  assertEquals(0, m_listOut.getItemCount());
  // With no saved columns, every mode 0 column is available, in MODE0 order.
  assertEquals(MODE0, items(m_listIn));

  m_db.createStatement().execute("drop table fieldlst");
  open("0");
  // The server prefixes its errors with "*", and H2 names the table in upper case.
  assertTrue(m_status.stream().anyMatch(cs -> cs.startsWith("*") && cs.contains("FIELDLST")));
  assertEquals(0, m_listIn.getItemCount());
}
}
