// Stand-in for the applet's server, which can't be had here: a small HTTP server on
// localhost that answers the millsys.dll commands ResultColumns.dllcall() sends from
// an embedded H2 database, and serves the host's static files (jar, JNLP) from a folder.
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles each accepted connection on its own thread, reading one request and then closing the
 * socket. Commands run one at a time, because command is synchronized on the server's single
 * shared Connection. SQL failures come back as one line starting with "*", with line breaks
 * replaced by spaces.
 */
public class MillSysServer
{
private final ServerSocket m_socket;
private final Connection m_conn;
private final Path m_root;

/**
 * <h1>main()</h1>
 * <h2>Starts the server with the settings millsys.port, millsys.db and millsys.root.</h2>
 */
public static void main(String[] args) throws Exception
{
  MillSysServer server = new MillSysServer(
    Integer.parseInt(System.getProperty("millsys.port", "8580")),
    System.getProperty("millsys.db", "./target/millsys"),
    Paths.get(System.getProperty("millsys.root", "target/www")));
  System.out.println("millsys stand-in listening on localhost:" + server.getPort());
  Thread.currentThread().join();
}

/**
 * <h1>MillSysServer()</h1>
 * <h2>Opens the H2 database csdb (loading the schema and the sample rows
 * when it has no tables yet) and listens on localhost:nport (0: a free port).</h2>
 */
public MillSysServer(int nport, String csdb, Path root) throws Exception
{
  m_root = root;
  m_conn = DriverManager.getConnection("jdbc:h2:" + csdb);
  if (!m_conn.getMetaData().getTables(null, null, "FIELDLST", null).next())
  {
    Statement st = m_conn.createStatement();
    st.execute("runscript from 'src/main/sql/schema.sql'");
    st.execute("runscript from 'stubs/data.sql'");
  }
  m_socket = new ServerSocket(nport, 50, InetAddress.getLoopbackAddress());
  Thread t = new Thread(this::acceptLoop);
  t.setDaemon(true);
  t.start();
}

public int getPort()
{
  return m_socket.getLocalPort();
}

private void acceptLoop()
{
  while (true)
  {
    try
    {
      Socket s = m_socket.accept();
      new Thread(() -> serve(s)).start();
    }
    catch (Exception e)
    {
      System.out.println("accept error: " + e);
    }
  }
}

/**
 * <h1>serve()</h1>
 * <h2>Reads one request (the request line may hold raw characters such as &gt; and ')
 * and answers it: a millsys.dll command, or a static file.</h2>
 */
private void serve(Socket s)
{
  try (s)
  {
    BufferedReader in = new BufferedReader(
      new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
    String[] request = in.readLine().split(" ");
    while (in.readLine().length() > 0)
    {
      // skip the headers
    }

    String cstarget = request[1];
    int nquery = cstarget.indexOf('?');
    String cspath = Paths.get(nquery > -1 ? cstarget.substring(0, nquery) : cstarget)
                         .normalize().toString();
    int nstatus = 200;
    String cstype = "text/plain; charset=utf-8";
    byte[] body;
    if (cspath.endsWith("/millsys.dll") && nquery > -1)
    {
      body = command(cstarget.substring(nquery + 1)).getBytes(StandardCharsets.UTF_8);
    }
    else
    {
      Path file = m_root.resolve(cspath.substring(1));
      if (Files.isRegularFile(file))
      {
        body = Files.readAllBytes(file);
        cstype = cspath.endsWith(".jnlp") ? "application/x-java-jnlp-file"
               : cspath.endsWith(".jar") ? "application/java-archive"
               : cspath.endsWith(".html") ? "text/html" : cstype;
      }
      else
      {
        nstatus = 404;
        body = ("Not found: " + cspath).getBytes(StandardCharsets.UTF_8);
      }
    }

    OutputStream out = s.getOutputStream();
    out.write(("HTTP/1.1 " + nstatus + (nstatus == 200 ? " OK" : " Not Found") + "\r\n" +
               "Content-Type: " + cstype + "\r\n" +
               "Content-Length: " + body.length + "\r\n" +
               "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
    if (!request[0].equals("HEAD"))
    {
      out.write(body);
    }
    out.flush();
  }
  catch (Exception e)
  {
    System.out.println("request error: " + e);
  }
}

/**
 * <h1>command()</h1>
 * <h2>Runs a millsys.dll command, "NAME?ARG=VALUE&amp;...", and returns its answer.</h2>
 */
private synchronized String command(String csquery)
{
  int nargs = csquery.indexOf('?');
  String cscommand = nargs > -1 ? csquery.substring(0, nargs) : csquery;
  Map<String, String> args = new HashMap<>();
  if (nargs > -1)
  {
    for (String csarg : csquery.substring(nargs + 1).split("&"))
    {
      int neq = csarg.indexOf('=');
      if (neq > -1)
      {
        // undo the applet's ReplaceBlanks encoding
        args.put(csarg.substring(0, neq), csarg.substring(neq + 1)
                 .replace('~', ' ').replace('|', '&').replace('^', '#'));
      }
    }
  }

  try
  {
    switch (cscommand)
    {
      case "CallExecuteStatementTab":
        return execute(args.get("ParamString"));
      case "GetSearchColumns":
      {
        PreparedStatement ps = m_conn.prepareStatement(
          "select columns from search_columns where user_name = ? and mode = ?");
        ps.setString(1, args.get("User"));
        ps.setString(2, args.get("Mode"));
        ResultSet rs = ps.executeQuery();
        return rs.next() ? rs.getString(1) + "\r\n" : "";
      }
      case "SetSearchColumns":
      {
        PreparedStatement ps = m_conn.prepareStatement(
          "merge into search_columns (user_name, mode, columns) key (user_name, mode) " +
          "values (?, ?, ?)");
        ps.setString(1, args.get("User"));
        ps.setString(2, args.get("Mode"));
        ps.setString(3, args.get("Columns"));
        ps.executeUpdate();
        return "";
      }
      case "GetServerType":
        return m_conn.getMetaData().getDatabaseProductName() + "\r\n";
      default:
        return "*Unknown command: " + cscommand + "\r\n";
    }
  }
  catch (SQLException e)
  {
    return "*" + e.getMessage().replace('\r', ' ').replace('\n', ' ') + "\r\n";
  }
}

/**
 * <h1>execute()</h1>
 * <h2>Runs an SQL statement: a query answers a line a row, each field followed by
 * a tab (NULL as empty); an update answers nothing.</h2>
 */
private String execute(String cssql) throws SQLException
{
  Statement st = m_conn.createStatement();
  if (!st.execute(cssql))
  {
    return "";
  }
  ResultSet rs = st.getResultSet();
  int ncols = rs.getMetaData().getColumnCount();
  StringBuilder answer = new StringBuilder();
  while (rs.next())
  {
    for (int ncol = 1; ncol <= ncols; ncol++)
    {
      String csvalue = rs.getString(ncol);
      answer.append(csvalue == null ? "" : csvalue).append('\t');
    }
    answer.append("\r\n");
  }
  return answer.toString();
}
}
