/*
 * Turns Markdown from a path, string or Reader into a full HTML page. Flexmark parses it with the
 * PlantUML extension, and the rendered body gets a line-numbers class on its pre tags. The body is
 * then wrapped in a head that links Prism stylesheets and a tail that loads Prism scripts. Links
 * point at the Prism CDN unless setLocalResources(true) is called; then they point at res/ and
 * convertAndSave downloads each file next to the output before writing the page. The Reader is
 * consumed by convert and never reset.
 */
package hr.fer.tel.markdown;

import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.ast.Node;
import com.vladsch.flexmark.util.data.MutableDataSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MdToHtmlConverter {

  private Reader markdownReader;
  /**
   * Keys are the local file names used under res/ and values are CDN URLs; a HashMap gives no
   * fixed order for the stylesheet links.
   */
  private Map<String, String> cssLinks = new HashMap<>();
  /**
   * A LinkedHashMap keeps insertion order, so the core script is emitted before the plugins that
   * build on it.
   */
  private Map<String, String> jsLinks = new LinkedHashMap<>();
  private boolean localResources;
  /**
   * Field initializers run before the constructor body, so this base (overridable with the
   * prism.cdn system property) is set before the default links are built from it.
   */
  private String prismCdn = System.getProperty("prism.cdn", "https://cdnjs.cloudflare.com/ajax/libs/prism/1.20.0");

  /**
   * Opens the file as UTF-8; throws IOException if it cannot be opened.
   */
  public MdToHtmlConverter(Path markdownPath) throws IOException {
    this(Files.newBufferedReader(markdownPath, StandardCharsets.UTF_8));
  }

  public MdToHtmlConverter(String markdownContent) {
    this(new StringReader(markdownContent));
  }

  public MdToHtmlConverter(Reader markdownReader) {
    this.markdownReader = markdownReader;
    initializeDefaultCssLinks();
    initializeDefaultJsLinks();
  }

  private void initializeDefaultJsLinks() {
    jsLinks.put("prism-core.js", prismCdn + "/components/prism-core.min.js");
    jsLinks.put("prism-autoloader.js", prismCdn + "/plugins/autoloader/prism-autoloader.min.js");
    jsLinks.put("prism-line-numbers.js", prismCdn + "/plugins/line-numbers/prism-line-numbers.min.js");
  }

  private void initializeDefaultCssLinks() {
    cssLinks.put("prism-okaidia.css", prismCdn + "/themes/prism-okaidia.min.css");
    cssLinks.put("prism-line-numbers.css", prismCdn + "/plugins/line-numbers/prism-line-numbers.min.css");
  }

  /**
   * Builds a new parser and renderer on every call from one shared options set, so both see the
   * PlantUML extension.
   */
  public String convert() throws IOException {

    MutableDataSet options = new MutableDataSet();
    // Flexmark hands this extension list to both builders; PlantUmlExtension only extends the HTML
    // renderer.
    options.set(Parser.EXTENSIONS, List.of(PlantUmlRendererOptions.PlantUmlExtension.create()));
    Parser parser = Parser.builder(options).build();
    HtmlRenderer renderer = HtmlRenderer.builder(options).build();

    Node document = parser.parseReader(markdownReader);
    String html = renderer.render(document);

    StringBuilder sb = new StringBuilder();
    sb.append(createPrefix());
    // The pattern has no regex metacharacters and only matches bare tags, so "<pre><code
    // class=\"language-java\">" becomes "<pre class=\"line-numbers\"><code ...>", which Prism's
    // line-numbers plugin picks up.
    sb.append(html.replaceAll("<pre>", "<pre class=\"line-numbers\">"));
    sb.append(createSuffix());

    return sb.toString();
  }

  private String createSuffix() {
    return createJsLinks() + "</body>\n"
        + "</html>\n";
  }

  private String createJsLinks() {
    StringBuilder sb = new StringBuilder();

    for (Map.Entry<String, String> entry : jsLinks.entrySet()) {
      sb.append(String.format("<script src=\"%s\"></script>", getUrl(entry.getKey(), entry.getValue())));
      sb.append("\n");
    }
    return sb.toString();
  }

  /**
   * In local mode, "prism-core.js" maps to the relative "res/prism-core.js", which is where
   * convertAndSave stores the downloaded copy.
   */
  private String getUrl(String fileName, String cdnUrl) {
    if (localResources) {
      return "res/" + fileName;
    }
    return cdnUrl;
  }

  private String createPrefix() {
    return " <!DOCTYPE html>\n"
        + " <html>\n"
        + " <head>\n"
        + createCssLinks()
        + "  <style>\n"
        + "    body {\n"
        + "      font-family: Arial, Helvetica, sans-serif;\n"
        + "      font-size: 1em;\n"
        + "    }\n"
        + "    code {\n"
        + "      font-size: 14px;\n"
        + "      font-family: Consolas, Monaco, \"Andale Mono\", \"Ubuntu Mono\", monospace;\n"
        + "    }\n"
        + "  </style>\n"
        + "</head>\n"
        + "<body>\n"
        ;
  }

  private String createCssLinks() {
    StringBuilder sb = new StringBuilder();

    for (Map.Entry<String, String> entry : cssLinks.entrySet()) {
      sb.append(String.format("<link href=\"%s\" rel=\"stylesheet\"/>\n", getUrl(entry.getKey(), entry.getValue())));
      sb.append("\n");
    }
    return sb.toString();
  }

  /**
   * Resources are fetched first, so a failed download throws before any HTML is written; an
   * existing HTML file is overwritten.
   */
  public void convertAndSave(Path htmlPath) throws IOException {
    if (localResources) {
      // A sibling of the output file, e.g. build/main.html gives build/res.
      Path resourcesPath = htmlPath.resolveSibling("res");

      Files.createDirectories(resourcesPath);

      downloadResources(resourcesPath, cssLinks);
      downloadResources(resourcesPath, jsLinks);
    }

    String htmlString = convert();
    Files.writeString(htmlPath, htmlString);
  }

  private void downloadResources(Path resourcesPath, Map<String, String> links) throws IOException {
    for (Map.Entry<String, String> entry : links.entrySet()) {
      URL url = new URL(entry.getValue());
      HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
      // Any status other than 200 aborts the loop, and files already downloaded stay in place.
      if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("Can not load respource " + url + " responseCode: " + urlConnection.getResponseCode());
      }
      InputStream networkInputStream = urlConnection.getInputStream();

      // REPLACE_EXISTING lets repeated runs refresh the same file names.
      Files.copy(networkInputStream, resourcesPath.resolve(entry.getKey()), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  public void setLocalResources(boolean localResources) {
    this.localResources = localResources;
  }

  /**
   * Demo run: converts a test resource with CDN links, since localResources defaults to false.
   */
  public static void main(String[] args) throws Exception {
    Path markdownPath = Paths.get("src", "test", "resources", "withPlantUml", "main.md");

    MdToHtmlConverter converter = new MdToHtmlConverter(markdownPath);
    converter.convertAndSave(Paths.get("build", "main.html"));
  }
}
