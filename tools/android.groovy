// Runs inside Maven (gmavenplus, phase generate-sources) with `project` and `log` bound.
// 1. AAR dependencies onto Maven's own class paths: each AAR is unpacked once into target/aar/,
//    and its resolved artifact is pointed at the AAR's classes.jar and marked "added to class path",
//    so kapt, kotlinc, javac and surefire all see it, in its own scope (test AARs stay test-only).
// 2. aapt (Debian's, Android 10) compiles src/main/res + every main AAR's res/ into target/resources.ap_
//    and writes R.java for the app and for every AAR package that has resources (non-empty R.txt).
//    A hand-kept app R.java (fixed ids) may stay: its ids are pinned through a generated public.xml.
// 3. Robolectric: target/AndroidManifest.xml (app manifest + resource-free <activity> entries of test AARs)
//    and its build-system API file target/test-classes/com/android/tools/test_config.properties.
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def aarRoot = new File(target, 'aar')
def props = project.properties
def appPackage = props['app.package']
def frameworkRes = props['android.framework.res']
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def appRes = new File(project.basedir, 'src/main/res')
def appAssets = new File(project.basedir, 'src/main/assets')

def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.extension = 'jar'; jarHandler.language = 'java'; jarHandler.addedToClasspath = true

// aapt 1 knows neither the <id name=".."/> shorthand nor android:lStar (API 31, newer than its framework-res)
def fixValuesXml = { String s ->
    s.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item name="$1" type="id"/>')
     .replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
}

def unpack = { File aar, File dir ->
    def stamp = new File(dir, '.unpacked')
    if (stamp.exists() && stamp.lastModified() >= aar.lastModified()) return
    dir.deleteDir(); dir.mkdirs()
    new ZipFile(aar).withCloseable { z ->
        z.entries().each { ZipEntry e ->
            def n = e.name
            if (e.directory || !(n == 'classes.jar' || n == 'R.txt' || n == 'AndroidManifest.xml'
                    || n.startsWith('libs/') || n.startsWith('res/') || n.startsWith('assets/'))) return
            def f = new File(dir, n); f.parentFile.mkdirs()
            if (n ==~ /res\/values[^\/]*\/[^\/]+\.xml/) {
                f.setText(fixValuesXml(z.getInputStream(e).getText('UTF-8')), 'UTF-8')
            } else {
                z.getInputStream(e).withCloseable { i -> f.withOutputStream { o -> o << i } }
            }
        }
    }
    def classes = new File(dir, 'classes.jar')
    if (!classes.exists()) new ZipOutputStream(new FileOutputStream(classes)).close()   // stub AARs
    stamp.text = aar.path
}

def resolved = new LinkedHashSet(project.artifacts)
def mainLibs = []
def testLibs = []
project.artifacts.findAll { it.type == 'aar' && it.file?.name?.endsWith('.aar') }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}/${a.artifactId}-${a.version}")
    unpack(a.file, dir)
    a.file = new File(dir, 'classes.jar')
    a.artifactHandler = jarHandler
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { jar ->
        def extra = new DefaultArtifact(a.groupId, "${a.artifactId}-libs-${jar.name - '.jar'}", a.version,
                a.scope, 'jar', null, jarHandler)
        extra.file = jar
        resolved << extra
    }
    if (a.scope in ['compile', 'provided', 'runtime']) mainLibs << dir else testLibs << dir
}
project.resolvedArtifacts = resolved

// ---- manifest for aapt and Robolectric: the app's, plus the <activity> entries of test AARs
// (ui-test-manifest declares androidx.activity.ComponentActivity, the host of createComposeRule())
def merged = new File(target, 'AndroidManifest.xml')
def extraActivities = testLibs.collect { new File(it, 'AndroidManifest.xml') }.findAll { it.exists() }.collectMany { f ->
    (f.getText('UTF-8').replaceAll(/(?s)<!--.*?-->/, '') =~ /(?s)<activity\b[^>]*?\/>|<activity\b.*?<\/activity>/)
        .collect { it }.findAll { !it.contains('"@') }   // only entries that need no library resources
}
merged.setText(manifest.getText('UTF-8').replace('</application>', extraActivities.collect { '        ' + it + '\n' }.join('') + '    </application>'), 'UTF-8')
manifest = merged

// ---- aapt ----
def gen = new File(target, 'generated-sources/aapt')
gen.deleteDir(); gen.mkdirs()

// A hand-kept R.java for the app package may stay: its ids are pinned with a generated public.xml
// (every resource it names must exist in src/main/res), and aapt's own copy of that R is dropped.
def appRPath = appPackage.replace('.', '/') + '/R.java'
def handR = project.compileSourceRoots.collect { new File(it, appRPath) }.find { it.exists() && !it.path.startsWith(gen.path) }
def pinned = []
File publicRes = null
if (handR) {
    def styles = [:]   // R field Theme_Avajp -> resource name Theme.Avajp
    appRes.eachFileRecurse { f ->
        if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values'))
            (f.text =~ /<style\s+name="([^"]+)"/).each { styles[it[1].replace('.', '_')] = it[1] }
    }
    def type = null
    handR.eachLine { line ->
        def c = line =~ /class\s+(\w+)\s*\{/
        if (c.find() && c.group(1) != 'R') type = c.group(1)
        def f = line =~ /\bint\s+(\w+)\s*=\s*(0x[0-9a-fA-F]{8})\s*;/
        if (f.find() && type && type != 'styleable')
            pinned << [type, type == 'style' ? (styles[f.group(1)] ?: f.group(1)) : f.group(1), f.group(2), f.group(1)]
    }
    publicRes = new File(target, 'aapt-public/res')
    new File(publicRes, 'values').mkdirs()
    new File(publicRes, 'values/public.xml').setText('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' +
        pinned.collect { t, n, id, field -> "    <public type=\"$t\" name=\"$n\" id=\"$id\"/>" }.join('\n') +
        '\n</resources>\n', 'UTF-8')
    log.info("aapt: keeping hand-kept ${handR}, pinning ${pinned.size()} ids with ${publicRes}/values/public.xml")
}
def packages = mainLibs.findAll { new File(it, 'R.txt').length() > 0 }.collect { dir ->
    (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
}.findAll { it != appPackage }.unique().findAll { pkg ->
    // a hand-kept R.java for a library package wins (aapt's copy would be a duplicate class)
    def kept = project.compileSourceRoots.any { new File(it, pkg.replace('.', '/') + '/R.java').exists() }
    if (kept) log.warn("aapt: ${pkg}.R is hand-kept in the sources; not generated")
    !kept
}
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest.path, '-I', frameworkRes]
if (publicRes) cmd += ['-S', publicRes.path]
cmd += ['-S', appRes.path]
mainLibs.each { if (new File(it, 'res').isDirectory()) cmd += ['-S', new File(it, 'res').path] }
if (appAssets.isDirectory()) cmd += ['-A', appAssets.path]
if (packages) cmd += ['--extra-packages', packages.join(':')]
cmd += ['-J', gen.path, '--output-text-symbols', target.path, '-F', new File(target, 'resources.ap_').path]
log.info("aapt: ${mainLibs.size()} AARs, R for ${appPackage} + ${packages.size()} library packages")
def p = new ProcessBuilder(cmd).redirectErrorStream(true).start()
def out = p.inputStream.text
int rc = p.waitFor()
def aaptOut = out.readLines().findAll { it && !it.contains('libpng warning') }
aaptOut.each { log.warn("aapt: $it") }
if (rc != 0) throw new IllegalStateException("aapt failed ($rc):\n${aaptOut.join('\n')}\ncommand: ${cmd.join(' ')}")
if (handR) {
    new File(gen, appRPath).delete()
    def table = [:]
    new File(target, 'R.txt').eachLine { l -> def w = l.split(' '); if (w.length == 4 && w[0] == 'int') table["${w[1]}/${w[2]}"] = w[3] }
    def bad = pinned.findAll { t, n, id, field -> table["$t/$field"]?.toLowerCase() != id.toLowerCase() }
    if (bad) throw new IllegalStateException("hand-kept R ids differ from the resource table: ${bad.take(10)}")
}
project.addCompileSourceRoot(gen.path)

// ---- Robolectric ----
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = """android_merged_manifest=${manifest.path}
android_resource_apk=${new File(target, 'resources.ap_').path}
android_custom_package=${appPackage}
"""
