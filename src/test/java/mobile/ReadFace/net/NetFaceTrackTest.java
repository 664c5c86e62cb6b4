/*
 * Runs NetFaceTrack's calls against a local FaceCloudServer and checks the text each call returns.
 * A successful call returns a JSON body, which the tests parse with fastjson; a refused call or an
 * unknown id returns a string of the form "code = N  Message". Each test gets its own server,
 * started in startServer and stopped in stopServer, so ids made in one test mean nothing in the
 * next. Faces are made-up PNGs from image(). The tests expect faces with the same gray level to
 * count as one person and faces with different levels as different people.
 */
package mobile.ReadFace.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NetFaceTrackTest {
    private FaceCloudServer server;
    private NetFaceTrack net;

    @Before
    public void startServer() throws Exception {
        server = new FaceCloudServer();
        net = NetFaceTrack.getInstance("id", "secret");
        // Points the client at this test's server, so every call below goes to it rather than to a
        // server from an earlier test.
        net.setRetrofit(server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** PNG of a dark picture with one face box {x, y, width, height} of the given gray level. */
    private static File image(int level, int... box) throws Exception {
        // A new TYPE_INT_RGB image is all black, so the box is the only lit area. The box must lie
        // inside 64x64 or setRGB throws. Level 200 gives 200 * 0x010101 = 0xC8C8C8, an equal gray
        // in every channel.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = box[1]; y < box[1] + box[3]; y++) {
            for (int x = box[0]; x < box[0] + box[2]; x++) image.setRGB(x, y, level * 0x010101);
        }
        File file = File.createTempFile("face", ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    private static JSONObject json(String answer) {
        return JSON.parseObject(answer);
    }

    @Test
    public void authorisationIsRefusedAndUnknownIdsAreNotFound() {
        // The expected texts keep the two spaces between the code and the message exactly.
        assertEquals("code = 403  Forbidden", net.faceGetAuthorize(null));
        assertEquals("code = 404  Not Found", net.peopleDelete("p404", null));
    }

    @Test
    public void uploadsAreRecorded() throws Exception {
        File face = image(200, 10, 10, 30, 40);
        // The upload answer reports a size, which must equal the PNG's length on disk.
        assertEquals(face.length(), json(net.upload_error_loc(face, "device-1", null)).getLongValue("size"));
        assertEquals(1, json(net.deviceLive("device-1", "ip", "mac", "tag", "1.0", null)).getIntValue("devices"));
        // latest_id from this detection is passed to faceLoseCreate below, whose answer echoes the
        // phone number back.
        String latest = json(net.faceOneDetaction(face, "device-1", "10", null)).getString("latest_id");
        assertEquals(2, json(net.facesDetection(new File[]{face, face}, "device-1", "10", null)).getJSONArray("face_ids").size());
        assertEquals(1, json(net.faceOneDetaction1(face, "phone", "device-1", null)).getJSONArray("face_ids").size());
        // An empty file array is accepted and gives an empty face_ids list, not an error text.
        assertEquals(0, json(net.facesDetection1(new File[0], "phone", "device-1", null)).getJSONArray("face_ids").size());
        assertEquals("555", json(net.faceLoseCreate(latest, "555", null)).getString("phone"));
    }

    @Test
    public void peopleAndGroupsServeVerificationAndIdentification() throws Exception {
        JSONObject detected = json(net.faceDetaction(image(200, 10, 10, 30, 40), "true", null));
        // The rect comes back as x, y, width, height, the same order image() takes for its box.
        assertEquals("[[10,10,30,40]]", detected.getString("face_rects"));
        String ann = detected.getString("face_id");
        String annAgain = json(net.faceDetaction(image(200, 20, 5, 15, 20), "true", null)).getString("face_id");
        String bob = json(net.faceDetaction(image(90, 5, 5, 40, 40), "true", null)).getString("face_id");
        // annAgain has ann's gray level but a different box, while bob has another level. The
        // expected answers pair the faces by level, not by box.
        assertEquals(true, json(net.faceVerificationFace(ann, annAgain, null)).getBoolean("is_same_person"));
        assertEquals(false, json(net.faceVerificationFace(ann, bob, null)).getBoolean("is_same_person"));
        // An unknown face id gives the 404 text instead of JSON, so it is compared as a plain
        // string.
        assertEquals("code = 404  Not Found", net.faceVerificationFace(ann, "f404", null));

        String person = json(net.peopleCreate(ann, "Ann", null)).getString("person_id");
        // The members count follows each change: ann's face plus bob's makes 2, and removing bob
        // leaves 1.
        assertEquals(2, json(net.peopleAddFace(person, bob, null)).getJSONArray("members").size());
        assertEquals(1, json(net.peopleRemoveFace(person, bob, null)).getJSONArray("members").size());
        assertEquals(true, json(net.faceVerificationPerson(annAgain, person, null)).getBoolean("is_same_person"));
        String other = json(net.peopleCreate(bob, "Bob", null)).getString("person_id");
        String group = json(net.groupsCreate(other, "staff", null)).getString("group_id");
        assertEquals(2, json(net.groupsAddPerson(group, person, null)).getJSONArray("members").size());
        // Identification finds person through the group only because groupsAddPerson above made it
        // a member.
        assertEquals(person, json(net.faceIdentification(annAgain, group, null)).getString("person_id"));
        assertEquals(1, json(net.groupsRemovePerson(group, person, null)).getJSONArray("members").size());
        assertEquals(0, json(net.peopleEmpty(person, null)).getJSONArray("members").size());
        assertEquals(true, json(net.peopleDelete(other, null)).getBoolean("deleted"));
        // other was deleted just before, and emptying leaves zero members. The group itself still
        // exists until groupsDelete.
        assertEquals(0, json(net.groupsEmpty(group, null)).getJSONArray("members").size());
        assertNotNull(net.groupsDelete(group, null));
        // A second delete of the same group id is expected to give 404.
        assertEquals("code = 404  Not Found", net.groupsDelete(group, null));
    }
}
