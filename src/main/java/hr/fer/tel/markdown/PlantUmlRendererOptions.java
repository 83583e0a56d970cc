/*
 * Adds a flexmark HTML renderer extension that turns fenced code blocks tagged "plantuml" into
 * inline SVG and leaves every other fenced block to the default renderer. PlantUmlExtension
 * registers PlantUmlRenderer.Factory on the renderer builder. The factory creates a renderer whose
 * single FencedCodeBlock handler either appends SVG from SvgGeneratorService or delegates. The
 * static parser and renderer combine all Pegdown extensions with this one and serve the demo in
 * main.
 */
package hr.fer.tel.markdown;

import com.credibledoc.plantuml.svggenerator.SvgGeneratorService;
import com.vladsch.flexmark.ast.FencedCodeBlock;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.html.HtmlWriter;
import com.vladsch.flexmark.html.renderer.DelegatingNodeRendererFactory;
import com.vladsch.flexmark.html.renderer.NodeRenderer;
import com.vladsch.flexmark.html.renderer.NodeRendererContext;
import com.vladsch.flexmark.html.renderer.NodeRenderingHandler;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.profile.pegdown.Extensions;
import com.vladsch.flexmark.profile.pegdown.PegdownOptionsAdapter;
import com.vladsch.flexmark.util.ast.Node;
import com.vladsch.flexmark.util.data.DataHolder;
import com.vladsch.flexmark.util.data.MutableDataHolder;

import java.util.HashSet;
import java.util.Set;

public class PlantUmlRendererOptions {
  /**
   * flexmarkOptions translates the Pegdown extension flags into flexmark options and adds the
   * given extension.
   */
  private static final DataHolder OPTIONS = PegdownOptionsAdapter.flexmarkOptions(Extensions.ALL, PlantUmlExtension.create());
  static final Parser PARSER = Parser.builder(OPTIONS).build();
  static final HtmlRenderer RENDERER = HtmlRenderer.builder(OPTIONS).build();

  /** Registers the PlantUML renderer with HtmlRenderer. */
  static class PlantUmlExtension implements HtmlRenderer.HtmlRendererExtension {

    @Override
    public void rendererOptions(MutableDataHolder options) {
    }

    @Override
    public void extend(HtmlRenderer.Builder htmlRendererBuilder, String rendererType) {
      // Flexmark calls this while building the renderer; only the node renderer factory is added.
      htmlRendererBuilder.nodeRendererFactory(new PlantUmlRenderer.Factory());
    }

    static PlantUmlExtension create() {
      return new PlantUmlExtension();
    }
  }

  static class PlantUmlRenderer implements NodeRenderer {
    /**
     * Being a delegating factory lets the handler below call delegateRender to reach the renderer
     * that would otherwise handle the node.
     */
    public static class Factory implements DelegatingNodeRendererFactory {
      @Override
      public NodeRenderer apply(DataHolder options) {
        return new PlantUmlRenderer();
      }
      @Override
      public Set<Class<?>> getDelegates() { return null; }
    }

    @Override
    public Set<NodeRenderingHandler<?>> getNodeRenderingHandlers() {
      HashSet<NodeRenderingHandler<?>> set = new HashSet<>();
      set.add(new NodeRenderingHandler<>(FencedCodeBlock.class, new NodeRenderingHandler.CustomNodeRenderer<FencedCodeBlock>() {
        @Override
        public void render(FencedCodeBlock node, NodeRendererContext context, HtmlWriter html) {
          // fenced blocks tagged "plantuml" are rendered as inline SVG
          if (node.getInfo().equals("plantuml")) {
              // Line endings are normalized to \n before generation, and the block text, including
              // its @startuml and @enduml lines, goes to the generator unchanged. The resulting
              // SVG is appended raw with no wrapping element.
              String svg = SvgGeneratorService.getInstance().generateSvgFromPlantUml(node.getContentChars().normalizeEOL());
              html.append(svg);
          } else {
            // default rendering
            context.delegateRender();
          }
        }
      }));
      return set;
    }
  }

  public static void main(String[] args) {
    // A two-message sequence diagram; the printed HTML should hold the SVG instead of a code
    // block.
    Node document = PARSER.parse("```plantuml\n@startuml\nBob -> Alice : hello\nAlice -> Bob : hi\n@enduml\n```\n");
    String html = RENDERER.render(document);
    System.out.println(html);
  }
}
