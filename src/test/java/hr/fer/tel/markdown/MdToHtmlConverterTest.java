/*
 * Tests MdToHtmlConverter end to end. One test converts a markdown string into a full HTML page,
 * with Prism stylesheets in the head and Prism scripts after the rendered diagram. Others save a
 * converted markdown file, run main, and download Prism resources into a res folder beside the
 * page. The download test points the prism.cdn system property at a local HTTP server, so the
 * page's resource URLs come from that base and the fetched bytes can be compared exactly.
 */
package hr.fer.tel.markdown;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MdToHtmlConverterTest {

  /**
   * The input holds a heading, a java fenced block and a plantuml fenced block, so one conversion
   * covers highlighted code and a diagram.
   */
  private static final String MARKDOWN = "# Title\n\n```java\nint x = 1;\n```\n\n"
      + "```plantuml\n@startuml\nAlice -> Bob : hello\n@enduml\n```\n";

  @TempDir
  Path dir;

  @Test
  void convertWrapsBodyInPageWithPrismAndRendersPlantUmlAsSvg() throws IOException {
    String html = new MdToHtmlConverter(MARKDOWN).convert();

    assertTrue(html.startsWith(" <!DOCTYPE html>"));
    String head = html.substring(0, html.indexOf("</head>"));
    assertTrue(head.contains("/themes/prism-okaidia.min.css\" rel=\"stylesheet\"/>"));
    assertTrue(head.contains("/plugins/line-numbers/prism-line-numbers.min.css\" rel=\"stylesheet\"/>"));
    // The tail starts at the last closing svg tag, so the script order is checked only after the
    // diagram.
    String tail = html.substring(html.lastIndexOf("</svg>"));
    // the plugins need Prism's core loaded before them
    int core = tail.indexOf("/components/prism-core.min.js\"></script>");
    assertTrue(core >= 0);
    assertTrue(tail.indexOf("/plugins/autoloader/prism-autoloader.min.js\"></script>") > core);
    assertTrue(tail.indexOf("/plugins/line-numbers/prism-line-numbers.min.js\"></script>") > core);
    assertTrue(html.endsWith("</script>\n</body>\n</html>\n"));
    assertTrue(html.contains("<pre class=\"line-numbers\"><code class=\"language-java\">int x = 1;"));
    String svg = html.substring(html.indexOf("<svg"), html.indexOf("</svg>"));
    assertTrue(svg.contains(">Alice<") && svg.contains(">Bob<"));
    // The word must be absent everywhere, so the plantuml fence survives neither as a language
    // class nor as source text.
    assertFalse(html.contains("plantuml"));
  }

  @Test
  void convertAndSaveWritesPageOfMarkdownFile() throws IOException {
    Path markdown = Files.writeString(dir.resolve("doc.md"), "Some *text*\n");
    Path page = dir.resolve("doc.html");

    new MdToHtmlConverter(markdown).convertAndSave(page);

    assertTrue(Files.readString(page).contains("<p>Some <em>text</em></p>"));
  }

  @Test
  void mainConvertsSampleDocument() throws Exception {
    // The path is relative to the working directory, and deleting it first means the assertion can
    // only pass on a file that main wrote.
    Path page = Paths.get("build", "main.html");
    Files.deleteIfExists(page);

    MdToHtmlConverter.main(new String[0]);

    assertTrue(Files.readString(page).contains("<svg"));
  }

  @Test
  void localResourcesAreDownloadedBesidePageAndMissingOneFails() throws Exception {
    // Port 0 lets the system pick a free port. The handler echoes "served " plus the request path,
    // so each downloaded file shows which URL was fetched, and any path under /missing gets a 404.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = ("served " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/missing") ? 404 : 200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    // The previous value is restored in the finally block so other tests see the property
    // unchanged.
    String before = System.getProperty("prism.cdn");
    try {
      System.setProperty("prism.cdn", base + "/prism");
      Path page = dir.resolve("page.html");
      // Converting twice into the same page checks that a second run over an existing res folder
      // still ends with the same files.
      for (int run = 0; run < 2; run++) {
        MdToHtmlConverter converter = new MdToHtmlConverter(MARKDOWN);
        converter.setLocalResources(true);
        converter.convertAndSave(page);
      }

      List<String> paths = List.of("components/prism-core.min.js", "plugins/autoloader/prism-autoloader.min.js",
          "plugins/line-numbers/prism-line-numbers.min.js", "themes/prism-okaidia.min.css",
          "plugins/line-numbers/prism-line-numbers.min.css");
      String html = Files.readString(page);
      for (String path : paths) {
        // The local name is the last path segment without ".min", for example prism-core.min.js
        // becomes prism-core.js.
        String name = path.substring(path.lastIndexOf('/') + 1).replace(".min", "");
        assertArrayEquals(("served /prism/" + path).getBytes(StandardCharsets.UTF_8),
            Files.readAllBytes(dir.resolve("res").resolve(name)));
        assertTrue(html.contains("\"res/" + name + "\""));
      }
      // Exactly five files means nothing extra was written and the line-numbers js and css files
      // did not collide.
      assertEquals(5, dir.resolve("res").toFile().list().length);
      assertFalse(html.contains(base));

      // a page named without a folder gets its res/ in the working directory
      Path bare = Paths.get("bare.html");
      try {
        MdToHtmlConverter converter = new MdToHtmlConverter(MARKDOWN);
        converter.setLocalResources(true);
        converter.convertAndSave(bare);
        // The page must equal the one saved in the temp folder, so resource links stay the
        // relative res/ form wherever the page lives.
        assertEquals(html, Files.readString(bare));
        assertEquals(5, new File("res").list().length);
      } finally {
        Files.deleteIfExists(bare);
        // listFiles gives null when res does not exist, so the empty-array fallback keeps cleanup
        // from throwing.
        for (File file : Objects.requireNonNullElse(new File("res").listFiles(), new File[0])) {
          file.delete();
        }
        new File("res").delete();
      }

      // Every resource now returns 404, so the save must fail with an IOException.
      System.setProperty("prism.cdn", base + "/missing");
      MdToHtmlConverter converter = new MdToHtmlConverter(MARKDOWN);
      converter.setLocalResources(true);
      assertThrows(IOException.class, () -> converter.convertAndSave(dir.resolve("other.html")));
    } finally {
      server.stop(0);
      if (before == null) {
        System.clearProperty("prism.cdn");
      } else {
        System.setProperty("prism.cdn", before);
      }
    }
  }
}
