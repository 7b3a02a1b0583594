// Android build step, run by gmavenplus in the initialize phase.
// Maven cannot resolve the androidx POMs as Google publishes them, so this script resolves the
// graphs of the <android.main> and <android.test> roots Gradle-style (highest version of each
// group:artifact wins, BOMs and POM dependencyManagement as constraints, a Kotlin Multiplatform
// root replaced by its Android or JVM variant), unpacks each AAR, runs aapt for R.java and the
// resource APK, writes Robolectric's test_config.properties and hands the jars to Maven.
import groovy.json.JsonSlurper
import groovy.xml.XmlSlurper
import org.apache.maven.artifact.handler.manager.ArtifactHandlerManager
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.resolution.ArtifactRequest

def system = session.container.lookup(RepositorySystem)
def handlers = session.container.lookup(ArtifactHandlerManager)
def repoSession = session.repositorySession
def repos = project.remoteProjectRepositories
def target = new File(project.build.directory)
def work = new File(target, 'android')
work.mkdirs()

def fetch = { String g, String a, String v, String ext ->
    try {
        def request = new ArtifactRequest(new org.eclipse.aether.artifact.DefaultArtifact(g, a, ext, v), repos, null)
        return system.resolveArtifact(repoSession, request).artifact.file
    } catch (Exception ignored) {
        return null
    }
}

def newer = { String x, String y -> y == null || new ComparableVersion(x) > new ComparableVersion(y) }
def plain = { String v -> v?.replaceAll(/^[\[(]([^,\])]*).*$/, '$1')?.trim() }

// POM model: packaging, properties, dependencyManagement and dependencies, with parents applied
def poms = [:]
def readPom
readPom = { String g, String a, String v ->
    def key = "$g:$a:$v".toString()
    if (poms.containsKey(key)) return poms[key]
    def file = fetch(g, a, v, 'pom')
    if (file == null) { poms[key] = null; return null }
    def xml = new XmlSlurper().parse(file)
    def model = [packaging: xml.packaging.text() ?: 'jar', props: [:], managed: [], deps: []]
    def parent = xml.parent.artifactId.text() ? readPom(xml.parent.groupId.text(), xml.parent.artifactId.text(), xml.parent.version.text()) : null
    if (parent != null) { model.props.putAll(parent.props); model.managed.addAll(parent.managed) }
    model.props['project.version'] = v
    model.props['project.groupId'] = g
    model.props['pom.version'] = v
    xml.properties.'*'.each { model.props[it.name()] = it.text() }
    def expand = { String s ->
        String r = s
        3.times { r = r?.replaceAll(/\$\{([^}]+)\}/) { all, name -> model.props[name] ?: all } }
        r
    }
    def managed = []
    xml.dependencyManagement.dependencies.dependency.each { d ->
        def dg = expand(d.groupId.text()), da = expand(d.artifactId.text()), dv = plain(expand(d.version.text()))
        if (d.scope.text() == 'import') {
            def bom = readPom(dg, da, dv)
            if (bom != null) managed.addAll(bom.managed)
        } else {
            managed << [g: dg, a: da, v: dv]
        }
    }
    model.managed = managed + model.managed
    xml.dependencies.dependency.each { d ->
        def scope = d.scope.text() ?: 'compile'
        if (scope in ['compile', 'runtime'] && d.optional.text() != 'true') {
            def dg = expand(d.groupId.text()), da = expand(d.artifactId.text())
            def dv = plain(expand(d.version.text())) ?: model.managed.find { it.g == dg && it.a == da }?.v
            def excl = d.exclusions.exclusion.collect { "${it.groupId.text()}:${it.artifactId.text()}".toString() }
            model.deps << [g: dg, a: da, v: dv, excl: excl]
        }
    }
    poms[key] = model
    return model
}

// A Kotlin Multiplatform root names its JVM-side variant in its Gradle module metadata
def variants = [:]
def variantOf = { String g, String a, String v ->
    def key = "$g:$a".toString()
    if (!variants.containsKey(key)) {
        def module = fetch(g, a, v, 'module')
        def found = null
        if (module != null) {
            def json = new JsonSlurper().parse(module)
            def pick = { String platform ->
                json.variants.find { it.'available-at' && it.attributes?.'org.jetbrains.kotlin.platform.type' == platform }?.'available-at'
            }
            found = pick('androidJvm') ?: pick('jvm')
        }
        variants[key] = found?.module
    }
    return variants[key] ?: a
}

def resolve = { List<String> roots ->
    def versions = [:], constraints = [:], excluded = [] as Set
    def queue = [] as LinkedList
    def constrain = { String ga, String v ->
        if (v && newer(v, constraints[ga])) {
            constraints[ga] = v
            if (versions.containsKey(ga) && newer(v, versions[ga])) { versions[ga] = v; queue << ga }
        }
    }
    def want = { String ga, String v ->
        if (ga in excluded) return
        def best = v && newer(v, constraints[ga]) ? v : constraints[ga]
        if (best && newer(best, versions[ga])) { versions[ga] = best; queue << ga }
    }
    roots.each { line ->
        def p = line.split(':')
        if (p.length > 3 && p[3] == 'bom') {
            readPom(p[0], p[1], p[2]).managed.each { constrain("${it.g}:${it.a}".toString(), it.v) }
        }
    }
    roots.each { line ->
        def p = line.split(':')
        if (p.length < 4) want("${p[0]}:${p[1]}".toString(), p.length > 2 ? p[2] : null)
    }
    while (queue) {
        def ga = queue.poll()
        def v = versions[ga]
        def (g, a) = ga.split(':')
        def pom = readPom(g, variantOf(g, a, v), v)
        if (pom == null) throw new IllegalStateException("no POM for $ga:$v")
        pom.managed.each { constrain("${it.g}:${it.a}".toString(), it.v) }
        pom.deps.each { d -> excluded.addAll(d.excl); want("${d.g}:${d.a}".toString(), d.v) }
    }
    // A root and its variant can both be named in the graph: keep the highest version of the two
    def merged = [:]
    versions.each { ga, v ->
        def (g, a) = ga.split(':')
        def key = "$g:${variantOf(g, a, v)}".toString()
        if (newer(v, merged[key])) merged[key] = v
    }
    return merged
}

def lines = { String prop -> project.properties[prop].trim().split(/\s+/) as List }
def mainVersions = resolve(lines('android.main'))
def allVersions = resolve(lines('android.main') + lines('android.test'))

// Fetch each artifact: a jar as it is, an AAR unpacked to its jars, res, R.txt and manifest
def jars = []          // [g, name, v, file, scope, classifier]
def resDirs = [], packages = []
def unzip = { File zip, File dest ->
    new java.util.zip.ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def f = new File(dest, e.name)
            if (e.directory) { f.mkdirs(); return }
            f.parentFile.mkdirs()
            f.withOutputStream { it << z.getInputStream(e) }
        }
    }
}
def nonMaven = allVersions.keySet().findAll { !(it in mainVersions.keySet()) }
allVersions.each { ga, v ->
    def (g, a) = ga.split(':')
    def name = a
    def scope = ga in nonMaven ? 'test' : 'compile'
    def pom = readPom(g, name, v)
    if (pom.packaging == 'pom') return
    def aar = pom.packaging == 'aar' ? fetch(g, name, v, 'aar') : null
    if (aar == null) {
        def jar = fetch(g, name, v, 'jar') ?: fetch(g, name, v, 'aar')
        if (jar == null) throw new IllegalStateException("cannot fetch $ga:$v")
        if (!jar.name.endsWith('.aar')) { jars << [g, name, v, jar, scope, null]; return }
        aar = jar
    }
    def dir = new File(work, "$g/$name-$v")
    if (!dir.exists()) unzip(aar, dir)
    if (new File(dir, 'classes.jar').exists()) jars << [g, name, v, new File(dir, 'classes.jar'), scope, null]
    new File(dir, 'libs').listFiles()?.each { jars << [g, name, v, it, scope, 'libs-' + it.name] }
    def res = new File(dir, 'res')
    def rtxt = new File(dir, 'R.txt')
    if (res.exists() && res.list().length > 0) resDirs << res
    if (rtxt.exists() && rtxt.length() > 0) {
        packages << new XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.text()
    }
}

// aapt v1 (Android 10) cannot read some newer resource syntax: rewrite a copy of each library's res
def frameworkRes = '/usr/share/android-framework-res/framework-res.apk'
def known = [] as Set
"aapt dump resources $frameworkRes".execute().text.eachLine { l ->
    def m = l =~ /spec resource 0x\w+ android:attr\/(\w+)/
    if (m.find()) known << m.group(1)
}
def fixed = new File(work, 'res-fixed')
def fixedDirs = []
resDirs.each { File res ->
    def copy = new File(fixed, "${res.parentFile.parentFile.name}/${res.parentFile.name}/res")
    fixedDirs << copy
    if (copy.exists()) return
    res.eachFileRecurse { f ->
        def to = new File(copy, res.toPath().relativize(f.toPath()).toString())
        if (f.directory) to.mkdirs() else { to.parentFile.mkdirs(); to.bytes = f.bytes }
    }
    copy.eachFileRecurse { f ->
        if (!f.name.endsWith('.xml')) return
        def text = f.getText('UTF-8')
        def out = text.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
        out = out.replaceAll(/<attr name="android:(\w+)"\s*\/>/) { all, n -> n in known ? all : "<attr name=\"android_$n\" format=\"float\"/>" }
        out = out.replaceAll(/<item name="android:(\w+)"[^>]*>[^<]*<\/item>/) { all, n -> n in known ? all : '' }
        out = out.replaceAll(/\s+android:(\w+)="[^"]*"/) { all, n -> n in known || n in ['name', 'id'] ? all : '' }
        if (out != text) f.setText(out, 'UTF-8')
    }
}

def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def targetSdk = (manifest.text =~ /targetSdkVersion="(\d+)"/).with { it.find() ? it.group(1) : '34' }
def rDir = new File(target, 'generated-sources/r')
def apk = new File(work, 'resources.ap_')
rDir.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '--min-sdk-version', '29', '--target-sdk-version', targetSdk,
           '-M', manifest.path, '-I', frameworkRes, '-S', new File(project.basedir, 'src/main/res').path]
fixedDirs.each { cmd += ['-S', it.path] }
cmd += ['--extra-packages', packages.unique().join(':'), '-J', rDir.path, '-F', apk.path]
def proc = cmd.execute()
def err = new StringBuilder()
proc.consumeProcessOutput(new StringBuilder(), err)
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$err")
project.addCompileSourceRoot(rDir.path)

// Robolectric reads the manifest and the resource APK from this file on the test classpath
def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${manifest.path}\nandroid_resource_apk=${apk.path}\nandroid_custom_package=jp.garrilor.peace_caller\n"

// Hand the jars to Maven beside what it resolved itself; of one group:artifact, ours replaces Maven's
def artifacts = new LinkedHashSet(project.artifacts)
def ours = jars.collect { g, name, v, file, scope, classifier ->
    def artifact = new org.apache.maven.artifact.DefaultArtifact(g, name, v, scope, 'jar', classifier, handlers.getArtifactHandler('jar'))
    artifact.file = file
    artifact
}
artifacts.removeIf { m -> ours.any { it.groupId == m.groupId && it.artifactId == m.artifactId } }
artifacts.addAll(ours)
project.setResolvedArtifacts(artifacts)
