#!/bin/sh
# Starts the workbench on the bundle list of 002_actions' test run (it holds the validator too).
W=002_actions/target/work
C=target/ide-configuration
rm -rf $C && mkdir -p $C && cp $W/configuration/config.ini $C/
L=$(ls ~/.m2/repository/org/eclipse/platform/org.eclipse.equinox.launcher/*/*.jar | sort -V | tail -1)
exec "${JAVA_HOME:-/usr}"/bin/java -Dosgi.clean=true -jar $L -consolelog -install $W -configuration $C -data "${1:-target/workspace}" -application org.eclipse.ui.ide.workbench
