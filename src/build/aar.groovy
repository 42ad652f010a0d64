// Runs at generate-sources (gmavenplus). Maven puts no AAR on a class path, so this unpacks each
// resolved AAR, hands its classes.jar on in its place, compiles the app's and the libraries'
// resources with Debian's aapt (v1) into target/resources.ap_ for Robolectric, keeping the ids of
// the committed R.java files, and writes the R classes of the library packages.
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def frameworkRes = project.properties['framework.res']
def aapt = { List args ->
    def proc = (['aapt'] + args).execute()
    def out = new StringBuilder(), err = new StringBuilder()
    proc.waitForProcessOutput(out, err)
    if (proc.exitValue() != 0) throw new RuntimeException("aapt failed:\n$err")
    out.toString()
}
def frameworkAttrs = (aapt(['dump', 'resources', frameworkRes]) =~ /android:attr\/(\w+):/).collect { it[1] } as Set

def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
def resDirs = [], packages = []
def committed = new File(project.basedir, 'src/main/java').listFiles().collectMany { dir ->
    def found = []
    dir.eachFileRecurse { if (it.name == 'R.java') found << (it.text =~ /package ([\w.]+);/)[0][1] }
    found
}
project.artifacts.findAll { it.type == 'aar' }.each { artifact ->
    def dir = new File(target, "aars/${artifact.groupId}.${artifact.artifactId}")
    def zip = new ZipFile(artifact.file)
    zip.entries().findAll { !it.directory }.each { entry ->
        def folder = entry.name.startsWith('res/') ? entry.name.split('/')[1] : ''
        def version = (folder =~ /-v(\d+)/)
        if (version && version[0][1].toInteger() >= 30) return
        if (!(entry.name in ['classes.jar', 'R.txt', 'AndroidManifest.xml'] || folder)) return
        def file = new File(dir, entry.name)
        file.parentFile.mkdirs()
        if (folder.startsWith('values')) {
            def text = zip.getInputStream(entry).getText('UTF-8')
                .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item name="$1" type="id"/>')
                .replaceAll(/(?s)<item name="android:(\w+)"[^>]*?(\/>|>.*?<\/item>)/) { all, name, rest -> name in frameworkAttrs ? all : '' }
                .replaceAll(/<attr name="android:(\w+)"\s*\/>/) { all, name -> name in frameworkAttrs ? all : '' }
            file.setText(text, 'UTF-8')
        } else {
            file.bytes = zip.getInputStream(entry).bytes
        }
    }
    zip.close()
    if (new File(dir, 'res').exists()) resDirs << new File(dir, 'res').path
    def pkg = (new File(dir, 'AndroidManifest.xml').text =~ /package="([\w.]+)"/)[0][1]
    if (new File(dir, 'R.txt').size() > 0 && !(pkg in committed) && !(pkg in packages)) packages << pkg
    artifact.file = new File(dir, 'classes.jar')
    artifact.artifactHandler = handler
}

def gen = new File(target, 'generated-sources/r')
def apk = new File(target, 'resources.ap_')
def pins = new File(target, 'pins/values')
pins.mkdirs()
gen.mkdirs()
def resArgs = [new File(project.basedir, 'src/main/res').path, pins.parent] + resDirs
def pack = { -> aapt(['package', '-f', '-m', '--auto-add-overlay', '-M', "${project.basedir}/src/main/AndroidManifest.xml",
    '-I', frameworkRes, '-F', apk.path, '-J', gen.path, '--custom-package', packages[0],
    '--extra-packages', packages.drop(1).join(':')] + resArgs.collectMany { ['-S', it] }) }

// First pass without pins: which resources exist, under their real names (dots in styles).
new File(pins, 'public.xml').text = '<resources/>'
pack()
def defined = [:]
(aapt(['dump', 'resources', apk.path]) =~ /spec resource 0x\w+ [\w.]+:(\w+)\/([\w.]+):/).each { all, type, name ->
    defined["$type/${name.replace('.', '_')}"] = name
}
// Second pass: every defined name that a committed R.java holds keeps its id there.
def xml = new StringBuilder('<resources>\n')
def seen = [] as Set
committed.each { pkg ->
    def type = null
    new File(project.basedir, "src/main/java/${pkg.replace('.', '/')}/R.java").eachLine { line ->
        def cls = line =~ /class (\w+) \{/
        if (cls) type = cls[0][1]
        def field = line =~ /public static int (\w+) = (\d+);/
        def name = field ? defined["$type/${field[0][1]}"] : null
        if (name && seen.add("$type/$name")) {
            if (type == 'id') xml << "  <item type=\"id\" name=\"$name\"/>\n"
            xml << String.format('  <public type="%s" name="%s" id="0x%08x"/>%n', type, name, field[0][2].toLong())
        }
    }
}
new File(pins, 'public.xml').text = xml << '</resources>\n'
pack()
project.addCompileSourceRoot(gen.path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_resource_apk=${apk.absolutePath}\n"
