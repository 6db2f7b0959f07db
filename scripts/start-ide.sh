#!/usr/bin/env bash
# Starts the Eclipse IDE (Debian's Eclipse 4.26) with the Cyclomatic Complexity plug-in and the CDT stand-in.
# Build first (see README.md). Usage: scripts/start-ide.sh [workspace folder] [more Eclipse arguments]
set -eu
top=$(cd "$(dirname "$0")/.." && pwd)
workspace=${1:-$HOME/stm32-workspace}
shift || true
eclipse=/usr/lib/eclipse
plugins=$eclipse/plugins
config=$top/target/ide-configuration
mkdir -p "$config"

bundles=""
add() {
  case $(basename "$1") in
    org.eclipse.equinox.common_*|org.apache.felix.scr-*|org.eclipse.equinox.event_*) flag=@2:start ;;
    org.eclipse.core.runtime_*) flag=@start ;;
    *) flag= ;;
  esac
  bundles="$bundles${bundles:+,}reference:file:$1$flag"
}
for jar in "$plugins"/*.jar; do
  case $(basename "$jar") in
    org.eclipse.osgi_*|org.eclipse.osgi.services_*|org.eclipse.jdt.annotation_*|org.eclipse.jface.notifications_*|\
    org.eclipse.equinox.launcher_*) ;;
    *) add "$jar" ;;
  esac
done
for name in icu4j atinject-jsr330-api geronimo-annotation-1.3-spec xml-apis-ext batik-css batik-util batik-i18n \
    batik-gui-util commons-jxpath servlet-api jna jna-platform xz; do
  add "/usr/share/java/$name.jar"
done
for jar in "$top"/target/host/*.jar "$top"/stubs/target/org.eclipse.cdt.stub-*.jar \
    "$top"/target/com.st.stm32cube.ide.mcu.cyclomaticcomplexity-*.jar; do
  [ -f "$jar" ] || { echo "Missing $jar: build first (see README.md)" >&2; exit 1; }
  add "$jar"
done

echo "org.eclipse.urischeme/processedSchemes=eclipse+command" > "$config/customization.ini"
cat > "$config/config.ini" <<INI
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
eclipse.pluginCustomization=$config/customization.ini
INI

# The Equinox launcher, unlike java -jar org.eclipse.osgi, stops the framework and the JVM when the IDE exits
exec java -jar "$plugins"/org.eclipse.equinox.launcher_*.jar -install "$eclipse" -configuration "$config" \
  -data "$workspace" -consoleLog -nosplash -clean "$@"
