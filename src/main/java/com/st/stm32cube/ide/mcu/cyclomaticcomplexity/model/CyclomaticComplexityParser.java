package com.st.stm32cube.ide.mcu.cyclomaticcomplexity.model;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.common.utils.files.FileHelper;
import com.st.stm32cube.ide.mcu.cyclomaticcomplexity.Activator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IPath;

/**
 * Class for parsing cyclomatic complexity analysis
 * 
 *
 */
public class CyclomaticComplexityParser {

  private final List<FunctionComplexity> fParsed = new ArrayList<>();

  /**
   * Mapping between cyclo name of function and the name found in the symbol table,
   * mapping of original origin file to the relative file, and at what line.
   */
  public static class SymbolFileMapping {
    public final String cycloFunctionName;
    public final String relFilePath;
    public final int lineNumber;

    /**
     * Mapping between cyclo name of function and the name found in the symbol table
     * @param cycloFunctionName
     * @param relFilePath
     * @param lineNumber
     */
    public SymbolFileMapping(String cycloFunctionName, String relFilePath, int lineNumber) {
      this.cycloFunctionName = cycloFunctionName;
      this.relFilePath = relFilePath;
      this.lineNumber = lineNumber;
    }
  }

  /**
   * Record for complexity information
   */
  public static class FunctionComplexity {
    /**
     * Path of the cyclo file
     */
    public final String origin;

    /**
     * Function origin, source file name
     */
    public final String source;

    /**
     * Function origin, line number
     */
    public final Integer sourceLine;

    /**
     * Function origin, column in line
     */
    public final Integer sourceColumn;

    /**
     * Function name
     */
    public final String function;

    /**
     * Cyclomatic complexity
     */
    public final Integer complexity;

    /**
     * Complexity constructor
     * @param origin
     * @param source
     * @param sourceLine
     * @param sourceColumn
     * @param function
     * @param complexity
     */
    public FunctionComplexity(String origin, String source, Integer sourceLine, Integer sourceColumn, String function, int complexity) {
      this.origin = origin;
      this.source = source;
      this.sourceLine = sourceLine;
      this.sourceColumn = sourceColumn;
      this.function = function;
      this.complexity = complexity;
    }

    @Override
    public String toString() {
      return "FunctionComplexity [origin=" + origin + ", source=" + source + ", sourceLine=" + sourceLine + ", function=" + function + ", complexity=" + complexity + "]";
    }
  }

  /**
   * Parse a single file
   * @param buildDir The build directory to determine relative file paths
   * @param path the file to parse
   */
  public void parseFile(IPath buildDir, final String path) {
    try {
      List<String> lines;
      Path p = Paths.get(path);
      if (p.isAbsolute() && Files.exists(p)) {
        lines = Files.readAllLines(p);
      } else {
        lines = FileHelper.readLinesWorkspaceFile(path);
      }
      for (String line : lines) {
        parseLine(buildDir, path, line);
      }
    } catch (IOException e) {
      MCULoggerPlugin.logException(Activator.PLUGIN_ID, e, "Failed to parse cyclo file: " + path);
    }
  }

  /**
   * Line format: source:line:column:function complexity
   */
  private static final Pattern LINE_PATTERN = Pattern.compile("([^:]+(?::[^:0-9][^:]+)?):([0-9]+):([0-9]+):(.*)\\s([0-9]+)");

  /**
   * Parse a single line in the file
   * @param buildDir the build directory
   * @param path the cyclo file the line comes from
   * @param line the line to parse
   */
  private void parseLine(IPath buildDir, String path, String line) {
    Matcher matcher = LINE_PATTERN.matcher(line);
    if (matcher.matches()) {
      try {
        String source = matcher.group(1);
        String sourceLine = matcher.group(2);
        String sourceColumn = matcher.group(3);
        String function = matcher.group(4);
        String complexity = matcher.group(5);
        
        source = org.eclipse.core.runtime.Path.fromOSString(source).lastSegment();

        IPath cycloPath = org.eclipse.core.runtime.Path.fromOSString(path);
        IPath relSrcPath = cycloPath.makeRelativeTo(buildDir);
        relSrcPath = relSrcPath.removeLastSegments(1);
        relSrcPath = relSrcPath.append(source);
        
        fParsed.add(new FunctionComplexity(path, source, Integer.parseInt(sourceLine), Integer.parseInt(sourceColumn), function, Integer.parseInt(complexity)));
      } catch (Exception e) {
        MCULoggerPlugin.logException(Activator.PLUGIN_ID, e, "Failed to parse Complexity: " + line);
      }
    }
  }

  /**
   * Get the list of parsed complexities
   * @return the list of parsed complexities
   */
  public List<FunctionComplexity> getParsedComplexities() {
    return fParsed;
  }
}
