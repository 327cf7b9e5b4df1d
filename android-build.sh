#!/bin/bash
# Run by Maven before compiling. AndroidX POMs don't resolve under Maven, so each library is named below
# (group:artifacts:version[:type], aar unless marked), fetched flat, its classes put in target/classes and its
# resources packaged with the app's by aapt for Robolectric.
set -e
T=$PWD/target A=$PWD/target/aar
mkdir -p $A $T/classes $T/gen $T/test-classes/com/android/tools
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>a</groupId><artifactId>a</artifactId><version>1</version><dependencies>'
while IFS=: read g as v t; do for a in ${as//,/ }; do
  echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-aar}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
done; done <<'LIST'
androidx.compose.runtime:runtime-android,runtime-saveable-android:1.7.6
androidx.compose.ui:ui-android,ui-geometry-android,ui-graphics-android,ui-text-android,ui-unit-android,ui-util-android,ui-test-android,ui-test-junit4-android:1.7.6
androidx.compose.animation:animation-android,animation-core-android:1.7.6
androidx.compose.foundation:foundation-android,foundation-layout-android:1.7.6
androidx.compose.material:material-icons-core-android,material-ripple-android:1.7.6
androidx.compose.material3:material3-android:1.3.1
androidx.activity:activity,activity-compose:1.9.3
androidx.lifecycle:lifecycle-runtime-android,lifecycle-runtime-compose-android,lifecycle-viewmodel-android,lifecycle-viewmodel-savedstate,lifecycle-viewmodel-compose-android:2.8.7
androidx.lifecycle:lifecycle-common-jvm:2.8.7:jar
androidx.core:core,core-ktx:1.13.1
androidx.savedstate:savedstate:1.2.1
androidx.annotation:annotation-jvm:1.8.1:jar
androidx.annotation:annotation-experimental:1.4.1
androidx.collection:collection-jvm:1.4.4:jar
androidx.arch.core:core-common:2.2.0:jar
androidx.arch.core:core-runtime:2.2.0
androidx.customview:customview-poolingcontainer:1.0.0
androidx.emoji2:emoji2:1.3.0
androidx.graphics:graphics-path:1.0.1
androidx.tracing:tracing:1.2.0
androidx.concurrent:concurrent-futures:1.2.0:jar
com.google.guava:listenablefuture:1.0:jar
androidx.security:security-crypto:1.1.0-alpha06
com.google.crypto.tink:tink-android:1.8.0:jar
androidx.test:core:1.7.0
androidx.test:monitor:1.8.0
androidx.test.ext:junit:1.3.0
androidx.test.espresso:espresso-core,espresso-idling-resource:3.7.0
org.jetbrains.kotlinx:kotlinx-coroutines-test-jvm:1.8.1:jar
org.hamcrest:hamcrest-library:1.3:jar
LIST
echo '</dependencies></project>'; } > $T/aar.xml
mvn -q -f $T/aar.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory=$T/lib
S= P=
for f in $T/lib/*; do
  case $f in
    *.jar) unzip -qo $f -d $T/classes ;;
    *) d=$A/$(basename $f .aar); unzip -qo $f -d $d; unzip -qo $d/classes.jar -d $T/classes
       P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
       [ -d $d/res ] && S="$S -S $d/res" ;;
  esac
done
# aapt v1 knows neither android:lStar (newer than its framework-res) nor <id name=.../> tags.
grep -rlE 'lStar|<id ' $A/*/res | xargs -r sed -i -E '/android:lStar/d; s/<id name=/<item type="id" name=/'
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S -F $T/res.apk -J $T/gen \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${P#:}
# The app's R is the committed R.java; the libraries' R classes are compiled here.
rm $T/gen/ma/akila/suivi/R.java
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' $PWD/src/main/AndroidManifest.xml $T/res.apk \
  > $T/test-classes/com/android/tools/test_config.properties
