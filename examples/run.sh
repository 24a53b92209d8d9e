#!/usr/bin/env bash
# 示例：在临时目录中布置 webapp，运行调用方，由它启动子进程服务。先运行 mvn -B package
set -e
cd "$(dirname "$0")/.."
lib=ecityProcessManagerTools-1.0.0.jar
root=$(mktemp -d)
trap 'rm -rf "$root"' EXIT
app=$root/webapps/ServiceEngine
mkdir -p "$app/WEB-INF/lib" "$app/WEB-INF/classes" "$app/bin"
cp "target/$lib" "$app/WEB-INF/lib/"
cp "target/$lib" "$app/bin/"
javac -encoding UTF-8 -cp "target/$lib" -d "$app/WEB-INF/classes" examples/*.java
printf 'Main-Class: ExampleService\nClass-Path: %s\n' "$lib" > "$root/manifest"
jar cfm "$app/bin/example-service.jar" "$root/manifest" -C "$app/WEB-INF/classes" ExampleService.class
export JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}
java -cp "$app/WEB-INF/classes:$app/WEB-INF/lib/$lib" ExampleCaller "$@"
