// Makes an Android app buildable by plain Maven: puts each AAR's classes.jar on the class paths, compiles the
// resources with Debian's aapt (R classes for the libraries' packages; the project's own R classes are
// committed), and tells Robolectric where the compiled resources and the manifest are.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.jar.JarOutputStream
import java.util.zip.ZipFile

def out = new File(project.build.directory, 'android')
def libRes = []
def packages = [] as LinkedHashSet
def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(out, "aar/${a.groupId}-${a.artifactId}-${a.version}")
    def jar = new File(dir, 'classes.jar')
    if (!jar.exists()) {
        def zip = new ZipFile(a.file)
        zip.entries().findAll { !it.directory && (it.name in ['classes.jar', 'AndroidManifest.xml'] || it.name.startsWith('res/')) }.each { e ->
            def f = new File(dir, e.name)
            f.parentFile.mkdirs()
            f.bytes = zip.getInputStream(e).bytes
            // aapt v1 accepts neither <id name=".."/> nor the API 31 attribute android:lStar.
            if (e.name.startsWith('res/values')) {
                f.text = f.text.replaceAll(/<id name="([^"]*)"\s*\/>/, '<item type="id" name="$1"/>')
                        .replace('<attr name="android:lStar"/>', '')
            }
        }
        zip.close()
        if (!jar.exists()) new JarOutputStream(new FileOutputStream(jar)).close()
    }
    def res = new File(dir, 'res')
    if (res.directory && res.list().length > 0) {
        libRes << res
        packages << ((new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1])
    }
    a.file = jar
    a.artifactHandler = handler
}

def base = project.basedir
def gen = new File(out, 'r')
def apk = new File(out, 'resources.ap_')
def manifest = new File(base, 'src/main/AndroidManifest.xml')
gen.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', manifest.path,
           '-S', new File(base, 'src/main/res').path] + libRes.collectMany { ['-S', it.path] } +
        ['-I', project.properties['framework.res'], '-F', apk.path, '-J', gen.path,
         '--extra-packages', packages.join(':')]
def p = cmd.execute()
def err = new StringBuffer()
p.consumeProcessErrorStream(err)
p.inputStream.text
if (p.waitFor() != 0) throw new IllegalStateException("aapt failed:\n" + err)
// Packages whose R class is committed keep it.
gen.eachFileRecurse { f ->
    if (f.name == 'R.java' && new File(base, 'src/main/java/' + (f.path - (gen.path + '/'))).exists()) f.delete()
}
project.addCompileSourceRoot(gen.path)

def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${manifest.path}\nandroid_resource_apk=${apk.path}\nandroid_custom_package=com.dralerix.yuno\n"
