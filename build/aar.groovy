// Run by gmavenplus at initialize (see pom.xml and ../shared/BUILD-NOTES.md items 2-4):
// 1. unzips each AAR under target/aar and puts its classes (classes.jar + libs/*.jar) on the class paths;
// 2. runs aapt: R classes into target/generated-sources/r (a source root) and target/resources.ap_;
// 3. writes Robolectric's test_config.properties (merged manifest with test AARs' activities).
import java.util.zip.*

def target = new File(project.build.directory)
def basedir = project.basedir

def unzip = { File zip, File to ->
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { e ->
            def f = new File(to, e.name)
            if (e.directory) { f.mkdirs(); return }
            f.parentFile.mkdirs()
            f.withOutputStream { it << zf.getInputStream(e) }
        }
    }
}

// aapt v1 (API 29) can't read `<id name=".."/>` nor framework attrs newer than API 29 (android:lStar)
def fixRes = { File res ->
    res.eachFileRecurse { f ->
        if (!f.name.endsWith('.xml')) return
        def s = f.text
        def t = s.replaceAll(/<id\s+name=/, '<item type="id" name=')
                 .replaceAll(/<attr\s+name="android:lStar"\s*\/>/, '<attr name="android_lStar" format="float"/>')
                 .replaceAll(/<item\s+name="android:lStar"[^>]*>[^<]*<\/item>/, '')
                 .replaceAll(/\s+android:lStar="[^"]*"/, '')
        if (t != s) f.text = t
    }
}

def resDirs = [], pkgs = [], testActivities = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}-${a.artifactId}-${a.version}")
    if (!new File(dir, '.done').exists()) {
        dir.deleteDir()
        unzip(a.file, dir)
        if (new File(dir, 'res').isDirectory()) fixRes(new File(dir, 'res'))
        // one jar of classes.jar + libs/*.jar (an AAR without classes gets an empty jar)
        def parts = [new File(dir, 'classes.jar')].findAll { it.exists() } +
                ((new File(dir, 'libs').listFiles() ?: []) as List).findAll { it.name.endsWith('.jar') }
        new ZipOutputStream(new File(dir, 'all.jar').newOutputStream()).withCloseable { out ->
            def seen = [] as Set
            out.putNextEntry(new ZipEntry('META-INF/MANIFEST.MF')); out << 'Manifest-Version: 1.0\n'; out.closeEntry()
            seen << 'META-INF/MANIFEST.MF'
            parts.each { p ->
                new ZipFile(p).withCloseable { zf ->
                    zf.entries().each { e ->
                        if (e.directory || !seen.add(e.name)) return
                        out.putNextEntry(new ZipEntry(e.name)); out << zf.getInputStream(e); out.closeEntry()
                    }
                }
            }
        }
        new File(dir, '.done').text = ''
    }
    a.file = new File(dir, 'all.jar')
    a.artifactHandler.addedToClasspath = true

    def res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length) resDirs << res
    def rtxt = new File(dir, 'R.txt'), manifest = new File(dir, 'AndroidManifest.xml')
    if (rtxt.exists() && rtxt.length() > 0) pkgs << (manifest.text =~ /package="([^"]+)"/)[0][1]
    if (a.scope == 'test' && manifest.exists())
        testActivities.addAll(manifest.text.findAll(/(?s)<activity\b[^>]*?(?:\/>|[^\/]>.*?<\/activity>)/))
}

// manifest as Gradle's merge would give it to Robolectric: the app's plus test AARs' activities
def merged = new File(target, 'AndroidManifest.xml')
merged.text = new File(basedir, 'src/main/AndroidManifest.xml').text
        .replace('</application>', testActivities.join('\n') + '\n</application>')

def rDir = new File(target, 'generated-sources/r'), apk = new File(target, 'resources.ap_')
rDir.deleteDir(); rDir.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-crunch', '-M', merged.path,
           '-I', '/usr/share/android-framework-res/framework-res.apk', '-J', rDir.path, '-F', apk.path,
           '-S', new File(basedir, 'src/main/res').path] + resDirs.collectMany { ['-S', it.path] }
if (pkgs) cmd += ['--extra-packages', pkgs.unique().join(':')]
def proc = cmd.execute()
def err = new StringBuilder()
proc.consumeProcessOutput(err, err)
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n$err")
project.addCompileSourceRoot(rDir.path)

def cfg = new File(target, 'test-classes/com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = "android_merged_manifest=${merged.path}\nandroid_resource_apk=${apk.path}\n" +
        "android_custom_package=com.example.myapplication\n"
