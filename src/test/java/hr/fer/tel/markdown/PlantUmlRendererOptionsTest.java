/*
 * Checks that the shared parser and renderer turn a plantuml fenced block into inline SVG, while a
 * python block keeps the default pre and code rendering with its language class.
 */
package hr.fer.tel.markdown;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PlantUmlRendererOptionsTest {

  @Test
  void plantUmlBlockBecomesSvgAndOtherFencedBlockKeepsDefaultRendering() {
    String html = PlantUmlRendererOptions.RENDERER.render(PlantUmlRendererOptions.PARSER.parse(
        "```plantuml\n@startuml\nBob -> Alice : hello\n@enduml\n```\n\n```python\nprint(1)\n```\n"));

    assertTrue(html.startsWith("<svg"));
    assertTrue(html.contains(">Bob<") && html.contains(">Alice<"));
    assertTrue(html.contains("<pre><code class=\"language-python\">print(1)\n</code></pre>"));
  }
}
