import java.nio.file.Files;
import java.nio.file.Path;

import ly.img.android.processor.parser.ShaderParse;

/**
 * Merges the GLSL files named on the command line into one code and prints it.
 */
public class MergeShaders {
    public static void main(String[] args) throws Exception {
        ShaderParse shaderParse = new ShaderParse();
        for (String file : args) {
            shaderParse.addToMap(Files.readString(Path.of(file)));
        }
        System.out.print(shaderParse.getCode());
    }
}
