// Android-without-Gradle helper, run by gmavenplus-plugin (goal execute) early in the build.
//
//  1. Resolves the dependencies listed in the inactive profile "android-deps" the way Gradle
//     would: every artifact whose POM says <packaging>aar</packaging> is fetched as an AAR even
//     where a POM refers to it without <type>aar</type>, and per groupId:artifactId the highest
//     requested version wins (versions in <dependencyManagement> win over that).
//  2. Unpacks the classes of every AAR (classes.jar + libs/*.jar), and of every plain jar of that
//     graph that the ordinary Maven graph does not already provide, into target/android/classes
//     (test-only libraries: target/android/test-classes), packs each into one jar and adds both
//     jars to the project as system-scoped dependencies, so kapt, kotlinc, javac and surefire
//     all see them with no further configuration.
//  3. Merges the libraries' activities/providers/services/receivers into the app manifest.
//  4. Runs Debian's aapt once over src/main/res plus every AAR's res/ (patched for aapt 1 and
//     framework API 29), writing R.java for the app package and every library package, and the
//     binary resource apk for Robolectric.
//  5. Writes com/android/tools/test_config.properties for Robolectric (binary resources mode).
//
// Bindings provided by gmavenplus: project, session, log.

import java.security.MessageDigest
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.Artifact
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.collection.DependencyCollectionContext
import org.eclipse.aether.collection.VersionFilter
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.collection.DependencyCollectionException
import org.eclipse.aether.graph.Dependency
import org.eclipse.aether.graph.DependencyNode
import org.eclipse.aether.graph.Exclusion
import org.eclipse.aether.resolution.ArtifactRequest
import org.eclipse.aether.resolution.ArtifactResolutionException

def props = project.properties
def basedir = project.basedir
def target = new File(project.build.directory)
def androidDir = new File(target, 'android')
def mainClasses = new File(target, 'android/classes')        // AAR + jar classes for main code
def testClasses = new File(target, 'android/test-classes')   // ... for test-only libraries
def rDir = new File(target, 'generated-sources/android-r')
String frameworkRes = props['android.framework.res'] ?: '/usr/share/android-framework-res/framework-res.apk'
String aapt = props['android.aapt'] ?: 'aapt'
String appPackage = props['android.package']
def manifest = new File(basedir, props['android.manifest'] ?: 'src/main/AndroidManifest.xml')
def appRes = new File(basedir, props['android.res'] ?: 'src/main/res')
def appAssets = new File(basedir, props['android.assets'] ?: 'src/main/assets')

// ---------------------------------------------------------------- source roots
// kotlinc, kapt and javac compile from one copy of src/main/java plus the stand-ins named in
// android.stub.roots, less the first-commit files listed in build.excluded (see README).
def mainSrc = new File(target, 'main-src')
mainSrc.deleteDir(); mainSrc.mkdirs()
def words = { String v -> (v ?: '').split(/[\s,]+/).findAll { it } }
Set<String> excluded = words(session.userProperties['build.excluded'] ?: props['build.excluded']) as Set
([new File(basedir, 'src/main/java')] + words(props['android.stub.roots']).collect { new File(basedir, it) }).each { root ->
    root.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        if (excluded.contains(basedir.toPath().relativize(f.toPath()).toString())) return
        def out = new File(mainSrc, root.toPath().relativize(f.toPath()).toString())
        out.parentFile.mkdirs()
        out.bytes = f.bytes
    }
}
project.compileSourceRoots.clear()
project.addCompileSourceRoot(mainSrc.path)
words(props['android.test.roots']).each { project.addTestCompileSourceRoot(new File(basedir, it).path) }

RepositorySystem system = session.container.lookup(RepositorySystem)
def repoSession = session.repositorySession
def remotes = project.remoteProjectRepositories

String interp(String s) {
    if (s == null) return null
    s.replaceAll(/\$\{([^}]+)\}/) { all, key -> project.properties[key] ?: all }
}
String ga(Artifact a) { "${a.groupId}:${a.artifactId}" }
String ext(String type) { (type == null || type == 'jar' || type == 'bundle') ? 'jar' : type }

// ---------------------------------------------------------------- roots and pins
def profile = project.model.profiles.find { it.id == 'android-deps' }
if (profile == null) throw new IllegalStateException('profile android-deps not found')
def toAether = { md ->
    def excl = md.exclusions.collect { new Exclusion(it.groupId, it.artifactId, '*', '*') }
    new Dependency(new DefaultArtifact(interp(md.groupId), interp(md.artifactId), interp(md.classifier) ?: '',
            ext(interp(md.type)), interp(md.version)), md.scope ?: 'compile', md.optional == 'true', excl)
}
def roots = profile.dependencies.collect(toAether)
// AARs that the ordinary Maven graph brought (e.g. androidx.test:monitor from Robolectric)
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    roots << new Dependency(new DefaultArtifact(a.groupId, a.artifactId, a.classifier ?: '', 'aar', a.version), a.scope)
}
// pins: every <dependencyManagement> entry pins its groupId:artifactId whatever the type
Map<String, String> pins = [:]
def managed = []
(project.dependencyManagement?.dependencies ?: []).each { md ->
    pins["${md.groupId}:${md.artifactId}".toString()] = md.version
    ['jar', 'aar'].each { e ->
        managed << new Dependency(new DefaultArtifact(md.groupId, md.artifactId, md.classifier ?: '', e, md.version), null)
    }
}
// plain jars the ordinary Maven graph already puts on the class path: not unpacked again
// (main code sees only compile/provided/system ones; tests see all)
Map<String, String> provided = [:], providedMain = [:]
project.artifacts.findAll { it.type != 'aar' }.each {
    provided["${it.groupId}:${it.artifactId}".toString()] = it.version
    if (it.scope in ['compile', 'provided', 'system']) providedMain["${it.groupId}:${it.artifactId}".toString()] = it.version
}

// Put the unpacked classes on the class paths of every later plugin. kotlinc drops the
// project's own target/classes from its class path, and a plugin cannot add a directory to
// Maven's class paths, so the classes are packed into two jars that are added to the project
// as system-scoped dependencies (Maven resolves again for each later plugin and picks them up).
def mainJar = new File(androidDir, 'android-classes.jar')
def testJar = new File(androidDir, 'android-test-classes.jar')
def registerClassJars = {
    def handler = session.container.lookup(org.apache.maven.artifact.handler.manager.ArtifactHandlerManager).getArtifactHandler('jar')
    def depArts = new LinkedHashSet(project.dependencyArtifacts ?: [])
    [[mainJar, 'android-classes'], [testJar, 'android-test-classes']].each { File jar, String id ->
        def d = new org.apache.maven.model.Dependency()
        d.groupId = 'android.local'; d.artifactId = id; d.version = '1'; d.scope = 'system'; d.systemPath = jar.absolutePath
        project.dependencies.add(d)
        def art = new org.apache.maven.artifact.DefaultArtifact('android.local', id, '1', 'system', 'jar', null, handler)
        art.file = jar
        depArts << art
    }
    project.dependencyArtifacts = depArts
}
def packJar = { File dir, File jar ->
    jar.delete()
    new java.util.jar.JarOutputStream(new BufferedOutputStream(new FileOutputStream(jar), 1 << 16)).withCloseable { jos ->
        jos.level = 0
        int prefix = dir.path.length() + 1
        dir.eachFileRecurse(groovy.io.FileType.FILES) { f ->
            jos.putNextEntry(new java.util.jar.JarEntry(f.path.substring(prefix)))
            f.withInputStream { jos << it }
            jos.closeEntry()
        }
    }
}

// ---------------------------------------------------------------- up-to-date check
def stamp = new File(androidDir, 'stamp.txt')
def md5 = MessageDigest.getInstance('MD5')
md5.update((roots.collect { it.toString() }.join('\n') + pins.toString() + provided.toString()).bytes)
[manifest, appRes, appAssets, new File(basedir, 'build-support/android.groovy')].each { f ->
    if (f.isFile()) md5.update(f.bytes)
    if (f.isDirectory()) f.eachFileRecurse { if (it.isFile()) { md5.update(it.path.bytes); md5.update(it.bytes) } }
}
String key = md5.digest().encodeHex().toString()
if (stamp.isFile() && stamp.text == key && mainJar.isFile() && testJar.isFile() && new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties').isFile()) {
    log.info("android: up to date (${key})")
    project.addCompileSourceRoot(rDir.path)
    registerClassJars()
    return
}

// ---------------------------------------------------------------- collect (no conflict resolution)
// Version ranges: keep only the highest release in the range (a range like [1.7.0] pins exactly).
class HighestReleaseFilter implements VersionFilter {
    void filterVersions(VersionFilter.VersionFilterContext ctx) {
        def all = ctx.iterator().collect { it }
        if (all.size() <= 1) return
        def rel = all.findAll { !(it.toString() =~ /(?i)(alpha|beta|rc|dev|snapshot|-m\d)/) }
        def keep = (rel ?: all).max()
        def it = ctx.iterator()
        while (it.hasNext()) { if (it.next() != keep) it.remove() }
    }
    VersionFilter deriveChildFilter(DependencyCollectionContext c) { this }
}
def s = new DefaultRepositorySystemSession(repoSession)
s.setDependencyGraphTransformer(null)
s.setVersionFilter(new HighestReleaseFilter())
s.setIgnoreArtifactDescriptorRepositories(true)   // only the project's repositories, not those POMs declare

// GA -> version -> node that carries that version's children
Map<String, Map<String, DependencyNode>> byGa = [:].withDefault { [:] }
def collectAndIndex = { List<Dependency> deps ->
    DependencyNode r
    try {
        r = system.collectDependencies(s, new CollectRequest(deps, managed, remotes)).root
    } catch (DependencyCollectionException e) {
        e.result.exceptions.each { log.warn("android: collect: ${it.message}") }
        r = e.result.root
    }
    Set seen = Collections.newSetFromMap(new IdentityHashMap())
    def walk
    walk = { DependencyNode n ->
        n.children.each { c ->
            def a = c.artifact
            def m = byGa[ga(a)]
            if (!m.containsKey(a.version) || (m[a.version].children.isEmpty() && !c.children.isEmpty())) m[a.version] = c
            if (seen.add(c)) walk(c)
        }
    }
    walk(r)
    r
}
DependencyNode root = collectAndIndex(roots)

// Constraints: AndroidX POMs publish Gradle's version constraints (e.g. "all lifecycle-* at the
// same version") as <dependencyManagement>; they apply to artifacts that are in the graph anyway.
Map<String, List> constraintCache = [:]
def constraintsOf = { String g, String v ->
    constraintCache.computeIfAbsent("$g:$v".toString()) {
        try {
            def (gg, aa) = g.split(':')
            system.readArtifactDescriptor(repoSession, new ArtifactDescriptorRequest(new DefaultArtifact(gg, aa, 'pom', v), remotes, null))
                    .managedDependencies.findAll { !(it.artifact.version =~ /[\[\(]/) }
                    .collect { [ga(it.artifact), it.artifact.version] }
        } catch (Exception e) { [] }
    }
}

// Gradle-like selection: highest requested version per GA (pins win), walking from the roots
// through the chosen versions only, repeated until nothing changes.
Map<String, String> chosen = [:]
Map<String, String> scopeOf = [:]
for (int round = 0; round < 20; round++) {
    Map<String, String> requested = [:]
    Map<String, String> scopes = [:]
    def bump = { String g, String v ->
        v = pins[g] ?: v
        if (!requested[g] || new ComparableVersion(v) > new ComparableVersion(requested[g])) requested[g] = v
    }
    def queue = new ArrayDeque()
    Set<String> visited = new HashSet()
    root.children.each { queue << [it.artifact, it.dependency.scope == 'test' ? 'test' : 'main'] }
    while (!queue.isEmpty()) {
        def (a, sc) = queue.poll()
        String g = ga(a)
        bump(g, a.version)
        if (sc == 'main') scopes[g] = 'main' else if (!scopes[g]) scopes[g] = 'test'
        String use = chosen[g] ?: (pins[g] ?: a.version)
        if (!visited.add("$g:$use:$sc".toString())) continue
        def node = byGa[g][use] ?: byGa[g][a.version]
        node?.children?.each { c -> queue << [c.artifact, sc] }
    }
    requested.keySet().toList().each { g -> constraintsOf(g, chosen[g] ?: requested[g]).each { cg, cv -> if (requested.containsKey(cg)) bump(cg, cv) } }
    // versions chosen but never collected (raised by a constraint or a pin): collect them too
    def missing = requested.findAll { g, v -> !byGa[g].containsKey(v) && byGa[g] }.collect { g, v ->
        def any = byGa[g].values().first().artifact
        new Dependency(new DefaultArtifact(any.groupId, any.artifactId, any.classifier, any.extension, v), 'compile')
    }
    boolean stable = requested == chosen && scopes == scopeOf && missing.isEmpty()
    chosen = requested; scopeOf = scopes
    if (missing) collectAndIndex(missing)
    if (stable) break
}

// ---------------------------------------------------------------- resolve files
// A POM that says <packaging>aar</packaging> means an AAR, whatever type the referring POM wrote.
boolean isAar(Artifact a, def repoSession) {
    if (a.extension == 'aar') return true
    if (a.extension != 'jar' || a.classifier) return false
    def pom = new File(repoSession.localRepository.basedir,
            repoSession.localRepositoryManager.getPathForLocalArtifact(new DefaultArtifact(a.groupId, a.artifactId, '', 'pom', a.version)))
    pom.isFile() && (pom.text =~ /<packaging>\s*aar\s*<\/packaging>/).find()
}
List<Map> libs = []
chosen.each { g, v ->
    def anyNode = byGa[g][v] ?: byGa[g].values().first()
    def a0 = anyNode?.artifact ?: new DefaultArtifact("$g:jar:$v")
    if (a0.extension == 'pom') return
    def a = new DefaultArtifact(a0.groupId, a0.artifactId, a0.classifier, a0.extension, v)
    boolean aar = isAar(a, repoSession)
    if (aar) a = new DefaultArtifact(a.groupId, a.artifactId, '', 'aar', v)
    def have = scopeOf[g] == 'test' ? provided : providedMain
    if (!aar && have.containsKey(g)) {
        if (new ComparableVersion(v) > new ComparableVersion(have[g]))
            log.warn("android: ${g} ${v} is wanted by the Android graph but the Maven graph gives ${have[g]}")
        return
    }
    try {
        def r = system.resolveArtifact(repoSession, new ArtifactRequest(a, remotes, null))
        libs << [ga: g, version: v, aar: aar, file: r.artifact.file, scope: scopeOf[g]]
    } catch (ArtifactResolutionException e) {
        log.warn("android: cannot resolve ${a}: ${e.message}")
    }
}
libs.sort { it.ga }

// ---------------------------------------------------------------- unpack
def aarsDir = new File(androidDir, 'aars')
aarsDir.deleteDir(); aarsDir.mkdirs()
def skipEntry = { String n ->
    n.endsWith('/') || n == 'module-info.class' || n.startsWith('META-INF/versions/') ||
            n ==~ /META-INF\/[^\/]+\.(SF|RSA|DSA|EC)/ || n == 'META-INF/MANIFEST.MF'
}
Map<String, String> owner = [:]
Map<String, Integer> dupes = [:].withDefault { 0 }
String currentLib = ''
def unzipInto = { InputStream ins, File dest ->
    int n = 0
    new ZipInputStream(ins).withCloseable { z ->
        def e
        while ((e = z.nextEntry) != null) {
            String name = e.name
            if (skipEntry(name)) continue
            if (name ==~ /[A-Za-z]+Main\/.*/) continue   // Kotlin multiplatform metadata, not JVM classes
            if (name.endsWith('.class')) {
                def prev = owner.putIfAbsent(name, currentLib)
                if (prev != null && prev != currentLib) dupes["${prev} <-> ${currentLib}".toString()]++
            }
            def out = new File(dest, name)
            out.parentFile.mkdirs()
            out.withOutputStream { os -> os << z }
            n++
        }
    }
    n
}
mainClasses.deleteDir(); testClasses.deleteDir()
mainClasses.mkdirs(); testClasses.mkdirs()
List<Map> aars = []
libs.each { lib ->
    currentLib = "${lib.ga}:${lib.version}"
    File dest = lib.scope == 'test' ? testClasses : mainClasses
    if (lib.aar) {
        def dir = new File(aarsDir, lib.ga.replace(':', '_'))
        dir.mkdirs()
        new ZipFile(lib.file).withCloseable { zf ->
            zf.entries().each { e ->
                if (e.isDirectory()) return
                def out = new File(dir, e.name)
                out.parentFile.mkdirs()
                zf.getInputStream(e).withCloseable { i -> out.withOutputStream { os -> os << i } }
            }
        }
        def jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])
        jars.findAll { it.isFile() }.each { j -> j.withInputStream { unzipInto(it, dest) } }
        def man = new File(dir, 'AndroidManifest.xml')
        def pkg = man.isFile() ? (man.text =~ /package\s*=\s*"([^"]+)"/).with { it.find() ? it.group(1) : null } : null
        aars << [ga: lib.ga, dir: dir, pkg: pkg]
    } else {
        // plain jar of the Android graph; KMP "metadata" jars hold no classes and add nothing
        lib.file.withInputStream { unzipInto(it, dest) }
    }
}
dupes.each { k, n -> log.warn("android: ${n} classes in both ${k}") }
new File(androidDir, 'libraries.txt').text = libs.collect { "${it.ga}:${it.version} ${it.aar ? 'aar' : 'jar'} ${it.scope}" }.join('\n') + '\n'
log.info("android: ${libs.size()} libraries (${aars.size()} AARs) unpacked")

// ---------------------------------------------------------------- manifest merge
// Robolectric (binary resources) reads activities, providers etc. from the manifest compiled into
// the resource apk, so the merge happens before aapt. A small merge (what AGP does for unit tests): the app manifest plus the activities,
// providers, services and receivers that the libraries declare (e.g. ui-test-manifest's
// ComponentActivity for createComposeRule(), androidx.startup's InitializationProvider with the
// initializer <meta-data> of every library), with ${applicationId} replaced.
def mergedManifest = new File(androidDir, 'AndroidManifest.xml')
def ANDROID_NS = 'http://schemas.android.com/apk/res/android'
def dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance()
dbf.namespaceAware = true
def elements = { org.w3c.dom.Node n -> (0..<n.childNodes.length).collect { n.childNodes.item(it) }.findAll { it instanceof org.w3c.dom.Element } }
def doc = dbf.newDocumentBuilder().parse(manifest)
def appEl = doc.getElementsByTagName('application').item(0)
Map<String, org.w3c.dom.Element> components = [:]
elements(appEl).each { components["${it.tagName}:${it.getAttributeNS(ANDROID_NS, 'name').startsWith('.') ? appPackage + it.getAttributeNS(ANDROID_NS, 'name') : it.getAttributeNS(ANDROID_NS, 'name')}".toString()] = it }
int mergedCount = 0
aars.each { lib ->
    def mf = new File(lib.dir, 'AndroidManifest.xml')
    if (!mf.isFile()) return
    def ld = dbf.newDocumentBuilder().parse(mf)
    def lapp = ld.getElementsByTagName('application').item(0)
    if (lapp == null) return
    elements(lapp).findAll { it.tagName in ['activity', 'activity-alias', 'provider', 'service', 'receiver'] }.each { el ->
        String name = el.getAttributeNS(ANDROID_NS, 'name')
        if (name.startsWith('.')) name = lib.pkg + name
        String k = "${el.tagName}:${name}".toString()
        def existing = components[k]
        if (existing == null) {
            def imp = doc.importNode(el, true)
            imp.setAttributeNS(ANDROID_NS, 'android:name', name)
            appEl.appendChild(imp)
            components[k] = imp
            mergedCount++
        } else {
            def have = elements(existing).collect { it.getAttributeNS(ANDROID_NS, 'name') } as Set
            elements(el).findAll { !have.contains(it.getAttributeNS(ANDROID_NS, 'name')) }.each { existing.appendChild(doc.importNode(it, true)) }
        }
    }
}
def tf = javax.xml.transform.TransformerFactory.newInstance().newTransformer()
def sw = new StringWriter()
tf.transform(new javax.xml.transform.dom.DOMSource(doc), new javax.xml.transform.stream.StreamResult(sw))
mergedManifest.text = sw.toString().replace('${applicationId}', appPackage)
        .replaceAll(/\s+tools:[A-Za-z]+="[^"]*"/, '')
log.info("android: merged ${mergedCount} library components into ${mergedManifest}")

// ---------------------------------------------------------------- aapt
// aapt 1 links against Debian's framework-res (API 29). Attributes added to the framework later
// (android:lStar, ...) are unknown to it: drop such references from the libraries' values.
def frameworkAttrsFile = new File(androidDir, 'framework-attrs.txt')
if (!frameworkAttrsFile.isFile()) {
    def p = [aapt, 'dump', 'resources', frameworkRes].execute()
    def names = new TreeSet()
    p.inputStream.eachLine { l -> def m = l =~ /spec resource 0x0101[0-9a-f]{4} android:attr\/(\S+):/; if (m.find()) names << m.group(1) }
    p.waitFor()
    androidDir.mkdirs()
    frameworkAttrsFile.text = names.join('\n')
}
Set<String> knownAttrs = frameworkAttrsFile.readLines() as Set
Map<String, Set<String>> droppedStyleableAttrs = [:].withDefault { new TreeSet<String>() }
int patched = 0
aars.each { lib ->
    def res = new File(lib.dir, 'res')
    if (!res.isDirectory()) return
    // resource folders for API levels above the framework aapt links against (values-v31, ...)
    res.listFiles().findAll { d -> def m = d.name =~ /-v(\d+)(-|$)/; m.find() && (m.group(1) as int) > 29 }.each { d ->
        d.deleteDir(); patched++
    }
    res.eachFileRecurse { f ->
        if (!f.name.endsWith('.xml')) return
        String t = f.text
        // aapt2-only shorthand <id name="x"/> -> <item type="id" name="x"/>
        String t2 = t.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
        // unknown android: attributes inside <declare-styleable>: remember them, R.java gets them back below
        t2 = t2.replaceAll(/(?s)<declare-styleable\s+name="([^"]+)"\s*>(.*?)<\/declare-styleable>/) { all, sname, body ->
            String nb = body.replaceAll(/<attr\s+name="android:([A-Za-z_]+)"\s*(format="[^"]*"\s*)?\/>/) { a2, n, fmt ->
                if (knownAttrs.contains(n)) return a2
                droppedStyleableAttrs[sname] << n
                ''
            }
            all.replace(body, nb)
        }
        t2 = t2.replaceAll(/<attr\s+name="android:([A-Za-z_]+)"\s*(format="[^"]*"\s*)?\/>/) { all, n, fmt -> knownAttrs.contains(n) ? all : '' }
        t2 = t2.replaceAll(/<item\s+name="android:([A-Za-z_]+)"[^>]*>[^<]*<\/item>/) { all, n -> knownAttrs.contains(n) ? all : '' }
        t2 = t2.replaceAll(/\s+android:([A-Za-z_]+)="[^"]*"/) { all, n -> (knownAttrs.contains(n) || !(f.path.contains('/layout') || f.path.contains('/drawable') || f.path.contains('/color') || f.path.contains('/anim') || f.path.contains('/xml') || f.path.contains('/font'))) ? all : '' }
        if (t2 != t) { f.text = t2; patched++ }
    }
}
log.info("android: patched ${patched} library resource files for aapt (framework API 29)")

rDir.deleteDir(); rDir.mkdirs()
def apk = new File(androidDir, 'resources.ap_')
def assetsDir = appAssets.isDirectory() ? appAssets : new File(androidDir, 'assets')
assetsDir.mkdirs()
def cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', mergedManifest.path, '-I', frameworkRes, '-J', rDir.path, '-F', apk.path, '-A', assetsDir.path]
if (appRes.isDirectory()) cmd += ['-S', appRes.path]
aars.each { lib -> def r = new File(lib.dir, 'res'); if (r.isDirectory() && r.list().length > 0) cmd += ['-S', r.path] }
def extra = aars.collect { it.pkg }.findAll { it && it != appPackage }.unique()
if (extra) cmd += ['--extra-packages', extra.join(':')]
new File(androidDir, 'aapt-command.txt').text = cmd.join(' \\\n  ') + '\n'
def proc = cmd.execute()
def out = new StringBuffer(), err = new StringBuffer()
proc.consumeProcessOutput(out, err)
int rc = proc.waitFor()
if (rc != 0) {
    new File(androidDir, 'aapt-errors.txt').text = err.toString()
    throw new IllegalStateException("aapt failed (rc=${rc}); see ${androidDir}/aapt-errors.txt:\n" + err.toString().readLines().take(40).join('\n'))
}

// Library code reads R.styleable.<Styleable>_android_<attr> for the attributes dropped above
// (androidx.core: ColorStateListItem_android_lStar, else NoSuchFieldError at run time). Put them
// back into every R.java with their real ids, taken from android-all's android.R$attr.
if (droppedStyleableAttrs) {
    def androidAll = project.artifacts.find { it.groupId == 'org.robolectric' && it.artifactId == 'android-all' }?.file
    Map<String, Integer> attrIds = [:]
    if (androidAll) {
        def attrClass = Class.forName('android.R$attr', false, new URLClassLoader([androidAll.toURI().toURL()] as URL[], (ClassLoader) null))
        droppedStyleableAttrs.values().flatten().unique().each { n ->
            try { attrIds[n] = attrClass.getField(n).getInt(null) } catch (NoSuchFieldException ignored) { }
        }
    }
    def fixR = { String text ->
        def styleables = (text =~ /int\[\] (\w+) = \{/).collect { it[1] } as Set
        droppedStyleableAttrs.each { String sname, Set<String> attrs ->
            def am = text =~ /(public static (?:final )?int\[\] ${sname} = \{)([^}]*)(\};)/
            if (!am.find()) return
            List<Long> ids = am.group(2).split(',')*.trim().findAll { it }.collect { Long.decode(it) }
            Map<String, Long> fieldIds = [:]
            (text =~ /public static (?:final )?int (${sname}_\w+) = (\d+);/).each { m ->
                String f = m[1]
                String ownerName = styleables.findAll { f.startsWith(it + '_') }.max { it.length() }
                if (ownerName == sname) fieldIds[f] = ids[m[2] as int]
            }
            attrs.each { n -> if (attrIds[n] != null && !fieldIds.containsKey("${sname}_android_${n}".toString())) fieldIds["${sname}_android_${n}".toString()] = attrIds[n] as long }
            List<Long> newIds = (ids + fieldIds.values()).unique().sort()
            String arr = am.group(1) + '\n            ' + newIds.collect { String.format('0x%08x', it) }.join(', ') + '\n        ' + am.group(3)
            String extraFields = ''
            fieldIds.each { f, id ->
                int idx = newIds.indexOf(id)
                if ((text =~ /int ${f} = \d+;/).find()) text = text.replaceFirst(/(int ${f} = )\d+;/, '$1' + idx + ';')
                else extraFields += "\n        public static final int ${f} = ${idx};"
            }
            text = text.replace(am.group(0), arr + extraFields)
        }
        text
    }
    rDir.eachFileRecurse(groovy.io.FileType.FILES) { f -> if (f.name == 'R.java') f.text = fixR(f.text) }
    log.info("android: restored styleable entries in R.java: ${droppedStyleableAttrs}")
}
project.addCompileSourceRoot(rDir.path)
packJar(mainClasses, mainJar)
packJar(testClasses, testJar)
registerClassJars()

// ---------------------------------------------------------------- Robolectric test_config.properties
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = """android_merged_manifest=${mergedManifest.absolutePath}
android_merged_assets=${assetsDir.absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=${appPackage}
"""
stamp.text = key
log.info("android: R.java for ${extra.size() + 1} packages, resource apk ${apk.length()} bytes")
